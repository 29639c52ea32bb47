package kd.fi.bcm.common.enums.config;

/**
 * The parameters of a model (bcm_configsetting): the code each is kept under.
 */
public enum ConfigEnum {

	/** A merge node's zero values are not reported: a computed zero shows as a blank cell. */
	CM015("CM015"),
	/** Global (model 0): whether a report list of the application shows the user-task tab. */
	IS_SHOW_REPORTTASK("isshowreporttask");

	/**
	 * CM015 is stored under its own name and IS_SHOW_REPORTTASK is not, so look parameters up by
	 * getNumber().
	 */
	private final String number;

	ConfigEnum(String number) {
		this.number = number;
	}

	/** The code of the parameter (bcm_configsetting.number). */
	public String getNumber() {
		return number;
	}
}
