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
		return (left == null ? "" : wrap(left)) + operator + wrap(right);
	}

	private static String wrap(Expression e) {
		return e instanceof BinaryOperationExpr ? "(" + e + ")" : e.toString();
	}
}
