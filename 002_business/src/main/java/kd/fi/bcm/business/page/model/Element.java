package kd.fi.bcm.business.page.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A control of a dynamic page (a field of the form).
 */
public abstract class Element extends PageBasicInfo {

	private static final long serialVersionUID = 1L;

	protected Element(String name, String sign) {
		super(name, sign);
	}

	/** The control's kind, as the form's metadata names it. */
	protected abstract String getType();

	/** The control's metadata, as the form gets it when the page is updated. */
	public Map<String, Object> toMetadata() {
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("type", getType());
		meta.put("id", getSign());
		meta.put("caption", getName());
		return meta;
	}
}
