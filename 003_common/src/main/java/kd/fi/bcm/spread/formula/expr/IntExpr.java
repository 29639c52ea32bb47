package kd.fi.bcm.spread.formula.expr;

/**
 * A whole number in a formula (a year, a period offset).
 */
public class IntExpr extends Expression {

	private final Integer value;

	/**
	 * Takes an int, so the boxed value is never null.
	 */
	public IntExpr(int value) {
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
