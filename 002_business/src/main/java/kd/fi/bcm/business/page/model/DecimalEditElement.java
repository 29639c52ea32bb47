package kd.fi.bcm.business.page.model;

/**
 * A number (decimal) field of a dynamic page, with the value it starts with: a text field of
 * another type.
 */
public class DecimalEditElement extends TextEditElement {

	private static final long serialVersionUID = 1L;

	public DecimalEditElement(String name, String sign, String defaultValue) {
		super(name, sign, defaultValue);
	}

	@Override
	protected String getType() {
		// Page.updatePage gives a field of this class a BigDecimal data property instead of a text
		// one.
		return "decimaledit";
	}
}
