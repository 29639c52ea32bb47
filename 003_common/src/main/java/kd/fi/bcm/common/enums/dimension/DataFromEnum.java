package kd.fi.bcm.common.enums.dimension;

/**
 * Where a change-type member takes its opening value from ("datafrom" of a change-type member):
 * nowhere, or last year's year-to-date, current-period or ending balance.
 */
public enum DataFromEnum {

	/**
	 * NULL is the stored value 0, meaning no source; it is not a Java null.
	 */
	NULL(0),
	LSP_YTD(1),
	LSP_CURRENTPERIOD(2),
	LSP_ENDBALANCE(3);

	private final int value;

	DataFromEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
