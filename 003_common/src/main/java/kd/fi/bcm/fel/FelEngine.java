/*
 * Evaluates expression text by parsing it with ExcelFormulaPaserHelper into a tree and walking
 * that tree recursively. calculate parses the text, eval dispatches on the node type, binary
 * applies the operators, compare handles comparisons and number turns operands into BigDecimal.
 * Variables must be set through setVariable before calculate reads them.
 */
package kd.fi.bcm.fel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.VarExpr;

/**
 * Evaluates a plain expression: numbers, "texts", variables set beforehand, + - * / ^, text joins
 * (&amp;) and comparisons, with parentheses. Numbers are BigDecimal (division to 15 places, half
 * up); a comparison gives a Boolean. A name that is no variable, a function call, a text in
 * arithmetic or a division by zero cannot be evaluated.
 */
public class FelEngine {

	/**
	 * Names match exactly, and a later setVariable replaces the earlier value.
	 */
	private final Map<String, Object> variables = new HashMap<>();

	public void setVariable(String name, Object value) {
		variables.put(name, value);
	}

	/** The value of the expression (a leading "=" is allowed). */
	public Object calculate(String expression) {
		Expression e;
		// Any parser RuntimeException becomes an EvalException, so callers catch one type.
		try {
			e = ExcelFormulaPaserHelper.parse(expression);
		} catch (RuntimeException ex) {
			throw new EvalException("cannot parse expression " + expression + ": " + ex.getMessage(), ex);
		}
		return eval(e);
	}

	private Object eval(Expression e) {
		if (e instanceof NumberExpr) {
			return ((NumberExpr) e).getValue();
		}
		if (e instanceof StringExpr) {
			return ((StringExpr) e).getValue();
		}
		if (e instanceof VarExpr) {
			String name = ((VarExpr) e).getName();
			// Variables are checked before the TRUE/FALSE literals, so a variable named TRUE wins.
			// Because containsKey is used, a variable set to null yields null instead of throwing.
			if (variables.containsKey(name)) {
				return variables.get(name);
			}
			if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
				return Boolean.valueOf(name);
			}
			throw new EvalException("unknown variable " + name);
		}
		if (e instanceof BinaryOperationExpr) {
			return binary((BinaryOperationExpr) e);
		}
		throw new EvalException("cannot evaluate " + e);
	}

	private Object binary(BinaryOperationExpr b) {
		// The right side is evaluated first; a missing left side means unary minus, so -5 negates
		// 5.
		Object right = eval(b.getRight());
		if (b.getLeft() == null) {
			return number(right).negate();
		}
		Object left = eval(b.getLeft());
		switch (b.getOperator()) {
			case "&":
				return String.valueOf(left) + right;
			case "+":
				return number(left).add(number(right));
			case "-":
				return number(left).subtract(number(right));
			case "*":
				return number(left).multiply(number(right));
			case "/":
				if (number(right).signum() == 0) {
					throw new EvalException("division by zero: " + b);
				}
				// 1/4 gives 0.250000000000000 and strips to 0.25; 100/1 strips to 1E+2 (scale -2),
				// which the next line sets back to 100.
				BigDecimal quotient = number(left).divide(number(right), 15, RoundingMode.HALF_UP).stripTrailingZeros();
				return quotient.scale() < 0 ? quotient.setScale(0) : quotient;
			case "^":
				// The power is computed in double, then rounded to 16 significant digits.
				return BigDecimal.valueOf(Math.pow(number(left).doubleValue(), number(right).doubleValue())).round(MathContext.DECIMAL64);
			default:
				return compare(b.getOperator(), left, right);
		}
	}

	private static Boolean compare(String op, Object left, Object right) {
		// If either side is text, both compare as text, so "10" < "9".
		int c = left instanceof String || right instanceof String ? String.valueOf(left).compareTo(String.valueOf(right))
				: number(left).compareTo(number(right));
		switch (op) {
			case "=": return c == 0;
			case "<>": return c != 0;
			case "<": return c < 0;
			case ">": return c > 0;
			case "<=": return c <= 0;
			// Any operator not matched above acts as >=.
			default: return c >= 0;
		}
	}

	private static BigDecimal number(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Boolean) {
			// TRUE counts as 1, so TRUE+1 gives 2.
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		try {
			// Other values are parsed as trimmed text, so " 12 " gives 12; null becomes "null" and
			// throws EvalException.
			return new BigDecimal(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			throw new EvalException("not a number: " + v);
		}
	}
}
