package kd.fi.bcm.common.enums;

/**
 * The state of one run of a business rule, as kept in the run records (bcm_brexecuteinfoentity,
 * field execstatus).
 */
public enum BRExecStatusEnum {

	/** The rule is being run. */
	EXECUTING("0"),
	/** The run ended without an error. */
	SUCCESS("1"),
	/** The run ended with an error. */
	FAILED("2");

	private final String index;

	/**
	 * Codes "0" to "2" are the stored values.
	 */
	BRExecStatusEnum(String index) {
		this.index = index;
	}

	/** The value stored in the run record. */
	public String getIndex() {
		return index;
	}
}
