package kd.fi.bcm.common.enums;

/**
 * Where a model's fiscal year starts, by the code the model keeps in "beginyearofmonth": a year
 * that starts in the previous calendar year (PRE) is named after the calendar year it ends in, so
 * its dates lie one calendar year before its number.
 */
public enum FyEnum {

	PRE("1");

	/**
	 * Compared with the model's beginyearofmonth. PRE is the only code named here.
	 */
	public final String index;

	FyEnum(String index) {
		this.index = index;
	}
}
