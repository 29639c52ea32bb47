package kd.fi.bcm.business.formula.model;

/**
 * The functions of inner-trade merge formulas by their code: Mf the difference of a seller and its
 * buyers, LYV a field's value in the merge row of the last period, ESP the share of a shareholder
 * in an investee.
 */
public enum FormulaEnum {

	Mf("Mf"),
	LYV("LYV"),
	ESP("ESP");

	/**
	 * The function name as formulas write it; IntrCheckParam matches Mf by this exact,
	 * case-sensitive prefix.
	 */
	private final String code;

	FormulaEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
