package kd.fi.bcm.business.formula.express;

import kd.fi.bcm.spread.formula.expr.IntExpr;

/**
 * Reads the arguments of data-fetching formulas.
 */
public final class FormulaAnalyze {

	private FormulaAnalyze() {
	}

	/**
	 * A year or period as the whole number a formula's service takes: the digits of its number
	 * (FY2024: 2024, M_M03: 3, a plain 2024 as it is); a text without digits gives 0, the
	 * default the service reads as "the current one".
	 */
	public static IntExpr setFYOrPeriodDefaultValue(String value) {
		String digits = value == null ? "" : value.replaceAll("\\D", "");
		return new IntExpr(digits.isEmpty() ? 0 : Integer.parseInt(digits));
	}
}
