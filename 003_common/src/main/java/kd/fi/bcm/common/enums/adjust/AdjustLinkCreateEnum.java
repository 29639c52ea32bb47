package kd.fi.bcm.common.enums.adjust;

/**
 * How an adjustment takes part in linkage (bcm_rptadjust.linkcreatetype): a common adjustment, or
 * one whose linked adjustments are created automatically.
 */
public enum AdjustLinkCreateEnum {

	/**
	 * The codes are text, as linkcreatetype keeps them.
	 */
	COMMONADJUST("0"),
	AUTOCREATEADJUST("1");

	private final String status;

	AdjustLinkCreateEnum(String status) {
		this.status = status;
	}

	/** The code kept in linkcreatetype. */
	public String getStatus() {
		return status;
	}
}
