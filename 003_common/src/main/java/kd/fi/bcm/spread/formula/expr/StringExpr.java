package kd.fi.bcm.spread.formula.expr;

/**
 * A text in a formula ("abc"); printed quoted, a quote inside doubled.
 */
public class StringExpr extends Expression {

	private final String value;

	public StringExpr(String value) {
		this.value = value;
	}

	/** The text without its quotes. */
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Doubling the quotes reverses the parser's unescaping: the value a"b prints as "a""b".
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}
}
