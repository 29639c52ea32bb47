package kd.fi.bcm.common.enums.chkcheck;

/**
 * The states of a check formula (bcm_chkformulasetting.status): only an enabled one is run and
 * counted.
 */
public enum CHKFormulaStatusEnum {

	/**
	 * The indexes are the stored status values; compare against getIndex(), not the constant
	 * names.
	 */
	enable("1"), disable("0");

	private final String index;

	CHKFormulaStatusEnum(String index) {
		this.index = index;
	}

	public String getIndex() {
		return index;
	}
}
