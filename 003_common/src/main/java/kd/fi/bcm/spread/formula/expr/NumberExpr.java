/*
 * Wraps a formula's numeric literal as a BigDecimal.
 */
package kd.fi.bcm.spread.formula.expr;

import java.math.BigDecimal;

/**
 * A number in a formula (12, 0.5).
 */
public class NumberExpr extends Expression {

	private final BigDecimal value;

	public NumberExpr(BigDecimal value) {
		this.value = value;
	}

	public BigDecimal getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Plain form: a value of 1E+3 prints as 1000, never in exponent notation.
		return value.toPlainString();
	}
}
