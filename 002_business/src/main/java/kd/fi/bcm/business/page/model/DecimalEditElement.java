package kd.fi.bcm.business.page.model;

import java.util.Map;

/**
 * A number (decimal) field of a dynamic page, with the value it starts with.
 */
public class DecimalEditElement extends FieldEditElement {

	private static final long serialVersionUID = 1L;

	private final String defaultValue;

	public DecimalEditElement(String name, String sign, String defaultValue) {
		super(name, sign);
		this.defaultValue = defaultValue;
	}

	@Override
	protected String getType() {
		return "decimaledit";
	}

	@Override
	public Map<String, Object> toMetadata() {
		Map<String, Object> meta = super.toMetadata();
		if (defaultValue != null && !defaultValue.isEmpty()) {
			meta.put("defValue", defaultValue);
		}
		return meta;
	}
}
