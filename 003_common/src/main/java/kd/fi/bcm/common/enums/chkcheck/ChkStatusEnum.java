package kd.fi.bcm.common.enums.chkcheck;

/**
 * The check status of a report template of an org (bcm_status: checkedstatus, chkresult): every
 * check passed, a check not passed, or no check formula for the template.
 */
public enum ChkStatusEnum {

	/**
	 * These are text codes; NOFORMULA is a third state that is neither a pass nor a fail.
	 */
	PASS("1"), UNPASS("2"), NOFORMULA("3");

	private final String status;

	ChkStatusEnum(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}
}
