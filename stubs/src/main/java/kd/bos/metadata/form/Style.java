package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the host's style of a control in form metadata: its margin.
 */
public class Style {

	private Margin margin;

	public void setMargin(Margin margin) {
		this.margin = margin;
	}

	/** The style as the client reads it. */
	public Map<String, Object> toMap() {
		Map<String, Object> m = new LinkedHashMap<>();
		if (margin != null) {
			m.put("m", margin.toMap());
		}
		return m;
	}
}
