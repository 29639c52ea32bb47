package kd.fi.bcm.business.faranalysis.enums;

/**
 * The value types of the variables of analysis and disclosure designs (their "valuetype", also
 * their "vartype"): text, number, a member of a dimension, one of an enumeration.
 */
public enum VariableTypeEnum {

	/**
	 * Designs keep these codes, so a constant's code must stay as it is; 3 is not used.
	 */
	TEXT(1),
	NUMBER(2),
	DIM(4),
	ENUM(5);

	private final int code;

	VariableTypeEnum(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/** The code as a design keeps it in text ("1"). */
	public String getStringCode() {
		return String.valueOf(code);
	}
}
