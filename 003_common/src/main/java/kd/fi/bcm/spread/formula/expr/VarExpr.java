package kd.fi.bcm.spread.formula.expr;

/**
 * A name in a formula: a cell reference (A1, $B$2, Sheet1!C3) or a constant (TRUE).
 */
public class VarExpr extends Expression {

	private final String name;

	public VarExpr(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Printed exactly as written, with '$' and any sheet name, so a reference survives a parse
		// and print.
		return name;
	}
}
