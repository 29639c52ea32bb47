package kd.fi.bcm.common.enums;

/**
 * The compilation information a template cell may show instead of data (the weave field's value):
 * the reporting unit, the date and the currency, each written as a formula with this prefix.
 */
public enum WeaveInfoEnum {

	/**
	 * Each prefix includes the opening parenthesis, so a formula must start with e.g. "UNIT(" to
	 * count.
	 */
	UNIT("UNIT(", "1"),
	DATE("DATE(", "2"),
	CURRENCY("CURRENCY(", "3");

	private final String formlua;
	/**
	 * The weave codes run "1" to "3".
	 */
	private final String weavefiled;

	WeaveInfoEnum(String formlua, String weavefiled) {
		this.formlua = formlua;
		this.weavefiled = weavefiled;
	}

	/** The beginning of a cell formula that shows this information. */
	public String getFormlua() {
		return formlua;
	}

	/** The value of the weave field that picks this information. */
	public String getWeavefiled() {
		return weavefiled;
	}
}
