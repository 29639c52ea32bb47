package kd.fi.bcm.common.enums.chkcheck;

/**
 * The results of one check formula on an org (bcm_chkreport.chkresulttype, kept as its index).
 */
public enum ChkResultTypeEnum {

	/**
	 * The indexes are the stored chkresulttype values, so their numbers matter and not their
	 * order.
	 */
	PASS(1), UNPASS(2);

	private final int index;

	ChkResultTypeEnum(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
