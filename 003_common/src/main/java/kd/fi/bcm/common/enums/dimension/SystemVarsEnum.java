package kd.fi.bcm.common.enums.dimension;

/**
 * The dimension variables: members that stand for a member chosen at run time (the org the data is
 * related to, the current org, its parent). Their numbers are reserved; data cannot be kept on them.
 */
public enum SystemVarsEnum {

	RELATE_ENTITY("RelateEntity"),
	CURRENT_ENTITY("CurrentEntity"),
	PARENT_ENTITY("ParentEntity");

	private final String number;

	SystemVarsEnum(String number) {
		this.number = number;
	}

	/** Whether the member number is the number of a dimension variable. */
	public static boolean isDimVars(String number) {
		for (SystemVarsEnum var : values()) {
			if (var.number.equals(number)) {
				return true;
			}
		}
		return false;
	}
}
