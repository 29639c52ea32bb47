package kd.fi.bcm.common.enums.chkcheck;

/**
 * The kinds of check reports (the context property "reporttype"): the merge control's check of an
 * org under its parent.
 */
public enum CHKReportType {

	/**
	 * The sign is the reporttype value held in the context, not the constant name.
	 */
	mergecombine("M");

	private final String sign;

	CHKReportType(String sign) {
		this.sign = sign;
	}

	public String getSign() {
		return sign;
	}
}
