package kd.fi.bcm.common.enums;

/**
 * How an adjustment was created (bcm_rptadjust.sourcetype): automatically, by hand, by linkage from
 * a source adjustment, as a share of another org's adjustment, by continuing an adjustment of an
 * earlier period, or by an investment work paper.
 */
public enum ElimRptAdjSourceTypeEnum {

	/**
	 * Rows keep these int codes, not the ordinal, so constants can be reordered but codes must
	 * stay.
	 */
	AUTO(0),
	MANUAL(1),
	LINK(2),
	SHARE(3),
	CONTINUE(4),
	SHEETINV(5);

	private final int value;

	ElimRptAdjSourceTypeEnum(int value) {
		this.value = value;
	}

	/** The code kept in sourcetype. */
	public int getValue() {
		return value;
	}
}
