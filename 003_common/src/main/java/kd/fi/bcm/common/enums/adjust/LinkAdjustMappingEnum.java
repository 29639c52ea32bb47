package kd.fi.bcm.common.enums.adjust;

/**
 * What an adjustment's link (bcm_linkadjust_mapping.biztype) ties it to: the reconciliation check
 * records it settles.
 */
public enum LinkAdjustMappingEnum {

	/**
	 * The code is the stored biztype value, so links already saved depend on it staying the same.
	 */
	CHECK_RECORD("2");

	private final String bizType;

	LinkAdjustMappingEnum(String bizType) {
		this.bizType = bizType;
	}

	/** The code kept in biztype. */
	public String getBizType() {
		return bizType;
	}
}
