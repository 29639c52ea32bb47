package kd.fi.bcm.common.enums;

/**
 * How the check of an adjustment's data came out (bcm_rptadjust.checkstatus): not checked, passed,
 * failed, or failed in a way that still lets it be submitted.
 */
public enum RptAdjustCheckStatusEnum {

	NOTCHECKED("0"),
	SUCCESS("1"),
	FAIL("2"),
	/**
	 * Its code is distinct from FAIL's "2", so a test on FAIL's code alone does not take it.
	 */
	FAILCANCOMMIT("3");

	private final String status;

	RptAdjustCheckStatusEnum(String status) {
		this.status = status;
	}

	/** The code kept in checkstatus. */
	public String getStatus() {
		return status;
	}
}
