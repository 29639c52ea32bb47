package kd.fi.bcm.common.enums.dimension;

/**
 * The dimension variables: members that stand for a member chosen at run time (the org the data is
 * related to, the current org, its parent). Their numbers are reserved; data cannot be kept on them.
 */
public enum SystemVarsEnum {

	/**
	 * Matching on these numbers is exact and case-sensitive, so "currententity" is not a variable.
	 */
	RELATE_ENTITY("RelateEntity", "1"),
	CURRENT_ENTITY("CurrentEntity", "2"),
	PARENT_ENTITY("ParentEntity", "3");

	private final String number;
	/** The id of the variable's preset member (the same in every model's tree). */
	private final String id;

	SystemVarsEnum(String number, String id) {
		this.number = number;
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public String getId() {
		return id;
	}

	/** Whether the member number is the number of a dimension variable. */
	public static boolean isDimVarsByNumber(String number) {
		return getDimVarsByNumber(number) != null;
	}

	/** The variable of the member number, or null. */
	public static SystemVarsEnum getDimVarsByNumber(String number) {
		// The match is case-sensitive; a null number matches nothing and gives null.
		for (SystemVarsEnum var : values()) {
			if (var.number.equals(number)) {
				return var;
			}
		}
		return null;
	}

	/** Whether the member number is the number of a dimension variable. */
	public static boolean isDimVars(String number) {
		// This gives the same answer as isDimVarsByNumber for every number.
		for (SystemVarsEnum var : values()) {
			if (var.number.equals(number)) {
				return true;
			}
		}
		return false;
	}
}
