package kd.fi.bcm.business.page.model;

import java.util.Map;

/**
 * A text field of a dynamic page, with the text it starts with.
 */
public class TextEditElement extends FieldEditElement {

	private static final long serialVersionUID = 1L;

	private final String defaultValue;

	public TextEditElement(String name, String sign, String defaultValue) {
		super(name, sign);
		this.defaultValue = defaultValue;
	}

	@Override
	protected String getType() {
		return "textedit";
	}

	@Override
	public Map<String, Object> toMetadata() {
		Map<String, Object> meta = super.toMetadata();
		// A null default and an empty one are treated alike: neither is sent.
		if (defaultValue != null && !defaultValue.isEmpty()) {
			meta.put("defValue", defaultValue);
		}
		return meta;
	}
}
