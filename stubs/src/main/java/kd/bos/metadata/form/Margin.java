package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the host's margin of a control in form metadata: top, right, bottom and left.
 */
public class Margin {

	private final Map<String, String> sides = new LinkedHashMap<>();

	public void setTop(String top) {
		sides.put("t", top);
	}

	public void setRight(String right) {
		sides.put("r", right);
	}

	public void setBottom(String bottom) {
		sides.put("b", bottom);
	}

	public void setLeft(String left) {
		sides.put("l", left);
	}

	/** The sides set, as the client reads them. */
	public Map<String, String> toMap() {
		return new LinkedHashMap<>(sides);
	}
}
