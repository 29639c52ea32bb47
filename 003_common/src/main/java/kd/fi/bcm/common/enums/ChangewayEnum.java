package kd.fi.bcm.common.enums;

/**
 * How the amounts of a change-type member come about, by the code the member-tree row keeps in
 * "changeway": an early-year adjustment restates the opening balance of the year.
 */
public enum ChangewayEnum {

	/**
	 * Only code "3" has a constant. Other codes of changeway need comparing as strings.
	 */
	EARLYYEARADJUST("3");

	public final String index;

	ChangewayEnum(String index) {
		this.index = index;
	}
}
