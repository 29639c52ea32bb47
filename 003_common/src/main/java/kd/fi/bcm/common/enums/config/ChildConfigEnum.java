package kd.fi.bcm.common.enums.config;

/**
 * The options of a model parameter made of several switches (CM003: which kinds of automatically
 * created adjustment entries may be changed by hand): the value each option is kept under in the
 * parameter's value.
 */
public enum ChildConfigEnum {

	/**
	 * These values are searched for in the stored parameter value, so changing one loses the
	 * options already saved.
	 */
	INVAUTOCREATE("1"),
	INTEGRATIONAUTOCREATE("2"),
	CHECKAUTOCREATE("3");

	private final String businesstypevalue;

	ChildConfigEnum(String businesstypevalue) {
		this.businesstypevalue = businesstypevalue;
	}

	/** The value of the option in the parameter. */
	public String getBusinesstypevalue() {
		return businesstypevalue;
	}
}
