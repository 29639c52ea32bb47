package kd.fi.bcm.spread.formula.expr;

/**
 * Two operands joined by an operator (+ - * / ^ &amp; = &lt;&gt; &lt; &gt; &lt;= &gt;=); a unary
 * minus is kept with no left operand.
 */
public class BinaryOperationExpr extends Expression {

	private final String operator;
	private Expression left;
	private Expression right;

	public BinaryOperationExpr(String operator, Expression left, Expression right) {
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	public String getOperator() {
		return operator;
	}

	/**
	 * The kind of the operation: 1 + (or a unary minus' -: 2), 3 *, 4 /, 5 ^, 6 &amp;; the comparisons
	 * 10 =, 11 &gt;, 12 &lt;, 13 &gt;=, 14 &lt;=, 15 &lt;&gt;.
	 */
	public int getOperationType() {
		switch (operator) {
			case "+": return 1;
			// A unary minus also returns 2; tell it apart from subtraction by getLeft() being
			// null.
			case "-": return 2;
			case "*": return 3;
			case "/": return 4;
			case "^": return 5;
			case "&": return 6;
			case "=": return 10;
			case ">": return 11;
			case "<": return 12;
			case ">=": return 13;
			case "<=": return 14;
			case "<>": return 15;
			// Only the operators the parser produces are known; any other operator throws when its
			// type is asked.
			default: throw new IllegalStateException("unknown operator " + operator);
		}
	}

	/** The left operand; null for a unary minus. */
	public Expression getLeft() {
		return left;
	}

	public void setLeft(Expression left) {
		this.left = left;
	}

	public Expression getRight() {
		return right;
	}

	public void setRight(Expression right) {
		this.right = right;
	}

	@Override
	public String toString() {
		// Every binary child is put in parentheses, so printing keeps the tree's grouping but can
		// add parentheses: 1+2*3 prints 1+(2*3), and -A1 prints -A1.
		return (left == null ? "" : wrap(left)) + operator + wrap(right);
	}

	private static String wrap(Expression e) {
		return e instanceof BinaryOperationExpr ? "(" + e + ")" : e.toString();
	}
}
