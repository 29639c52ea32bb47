package kd.fi.bcm.spread.formula.expr;

/**
 * A node of a parsed spreadsheet formula. Its {@link #toString()} is the formula text of the node,
 * so a tree whose nodes were replaced prints the rewritten formula.
 */
public abstract class Expression {

	/**
	 * Subclasses must print valid formula text, since a rewritten formula is built only from these
	 * strings.
	 */
	@Override
	public abstract String toString();
}
