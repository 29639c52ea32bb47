package kd.fi.bcm.business.invest.invratio;

/**
 * The confirmed share ratios an imported shareholding row carries, by the code of its column: the
 * static ratio (final percentage of ownership) and the dynamic ratios at the beginning, their
 * movement and at the end of the period.
 */
public enum InvConfirmScaleEnum {

	/**
	 * Rows are matched by getCode, with its case as written, not by the constant's name.
	 */
	FINPOWN("FinPOwn"),
	FINBEGPOWN("FinBegPOwn"),
	FINMOVPOWN("FinMovPOwn"),
	FINENDPOWN("FinEndPOwn");

	private final String code;

	InvConfirmScaleEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
