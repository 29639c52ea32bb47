package kd.fi.bcm.common.enums.adjust;

/**
 * The kinds of entry rows of an adjustment (bcm_rptadjustdata.entryrowtype): rows entered, rows of
 * the currency difference and rows of the exchange-rate difference that the difference calculation
 * adds.
 */
public enum AdjustEntryRowTypeEnum {

	COMMON(0),
	CURR_DIFF(1),
	RATE_DIFF(2);

	private final int value;

	AdjustEntryRowTypeEnum(int value) {
		this.value = value;
	}

	/**
	 * Returned boxed; compare it with equals or unbox it, not with == against another Integer.
	 */
	public Integer getValue() {
		return value;
	}
}
