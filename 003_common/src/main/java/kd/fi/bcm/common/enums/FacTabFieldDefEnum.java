package kd.fi.bcm.common.enums;

/**
 * Measures of a model's cube (the fields of its fact table).
 */
public enum FacTabFieldDefEnum {

	/** The amount (or rate) a cell holds. */
	FIELD_MONEY("FMONEY");

	/**
	 * The fact-table column that holds a cell's value.
	 */
	private final String field;

	FacTabFieldDefEnum(String field) {
		this.field = field;
	}

	public String getField() {
		return field;
	}
}
