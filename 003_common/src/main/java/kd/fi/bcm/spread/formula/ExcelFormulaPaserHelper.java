/*
 * Turns formula text into an Expression tree by recursive descent. One parser instance serves one
 * call of parse, and all methods share its text and the cursor pos, each moving pos past what it
 * consumed. Each precedence level calls the next tighter level for its operands and loops on its
 * own operators, so chains nest to the left: 1-2-3 becomes (1-2)-3. parse then requires the cursor
 * to reach the end, so trailing text is refused rather than dropped.
 */
package kd.fi.bcm.spread.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.VarExpr;

/**
 * Parses a spreadsheet formula (with or without its leading "=") into an expression tree:
 * comparisons, then text joins (&amp;), sums (+ -), products (* /), powers (^), unary minus and
 * operands: numbers, "texts", function calls NAME(arg, ...), parenthesised expressions and names
 * (cell references such as $A$1 or Sheet1!B2, constants).
 */
public final class ExcelFormulaPaserHelper {

	private final String text;
	/**
	 * Index of the next unread character; it only moves forward, and fault reports it.
	 */
	private int pos;

	private ExcelFormulaPaserHelper(String text) {
		this.text = text;
	}

	/** The tree of the formula; a formula that does not parse throws with the place of the fault. */
	public static Expression parse(String formula) {
		if (formula == null || formula.trim().isEmpty()) {
			throw new IllegalArgumentException("empty formula");
		}
		String f = formula.trim();
		// Only one leading '=' is removed: '==1' leaves '=1', which operand then refuses as an
		// unexpected '='.
		ExcelFormulaPaserHelper parser = new ExcelFormulaPaserHelper(f.startsWith("=") ? f.substring(1) : f);
		Expression e = parser.comparison();
		parser.skipSpaces();
		// Stopping short of the end means a token no level accepts: for '1 2' the parse stops at
		// the '2'.
		if (parser.pos < parser.text.length()) {
			throw parser.fault("unexpected '" + parser.text.charAt(parser.pos) + "'");
		}
		return e;
	}

	private Expression comparison() {
		Expression left = concat();
		while (true) {
			// Two-character operators are tried first so '<=' is not read as '<' followed by '='.
			String op = peekOperator("<=", ">=", "<>", "=", "<", ">");
			if (op == null) {
				return left;
			}
			pos += op.length();
			left = new BinaryOperationExpr(op, left, concat());
		}
	}

	private Expression concat() {
		Expression left = sum();
		while (peekOperator("&") != null) {
			pos++;
			left = new BinaryOperationExpr("&", left, sum());
		}
		return left;
	}

	private Expression sum() {
		Expression left = product();
		while (true) {
			String op = peekOperator("+", "-");
			if (op == null) {
				return left;
			}
			pos++;
			left = new BinaryOperationExpr(op, left, product());
		}
	}

	private Expression product() {
		Expression left = power();
		while (true) {
			String op = peekOperator("*", "/");
			if (op == null) {
				return left;
			}
			pos++;
			left = new BinaryOperationExpr(op, left, power());
		}
	}

	/**
	 * '^' also groups to the left here: 2^3^2 is (2^3)^2.
	 */
	private Expression power() {
		Expression left = unary();
		while (peekOperator("^") != null) {
			pos++;
			left = new BinaryOperationExpr("^", left, unary());
		}
		return left;
	}

	/**
	 * Signs bind tighter than '^': -2^2 parses as (-2)^2. A unary minus becomes a
	 * BinaryOperationExpr with a null left operand; a unary plus leaves no node.
	 */
	private Expression unary() {
		if (peekOperator("-") != null) {
			pos++;
			return new BinaryOperationExpr("-", null, unary());
		}
		if (peekOperator("+") != null) {
			pos++;
			return unary();
		}
		return operand();
	}

	private Expression operand() {
		skipSpaces();
		if (pos >= text.length()) {
			throw fault("operand missing");
		}
		char c = text.charAt(pos);
		// A bracketed group restarts at the loosest level and leaves no node;
		// BinaryOperationExpr.toString adds brackets back around nested operations.
		if (c == '(') {
			pos++;
			Expression inner = comparison();
			expect(')');
			return inner;
		}
		if (c == '"') {
			return string();
		}
		// A run of digits and dots is read whole, so '1.2.3' is taken at once and then refused by
		// BigDecimal; '.5' is accepted.
		if (Character.isDigit(c) || c == '.') {
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			try {
				return new NumberExpr(new BigDecimal(text.substring(start, pos)));
			} catch (NumberFormatException e) {
				throw fault("bad number " + text.substring(start, pos));
			}
		}
		// Names may hold '!', ':', '.', '$' and '#', so Sheet1!$A$1:B2 becomes a single VarExpr.
		if (Character.isLetter(c) || c == '$' || c == '_' || c == '#') {
			int start = pos;
			while (pos < text.length() && isNameChar(text.charAt(pos))) {
				pos++;
			}
			String name = text.substring(start, pos);
			skipSpaces();
			// A name followed, after optional spaces, by '(' is a call; each comma-separated
			// argument is a full comparison-level expression, and 'F()' gives no arguments.
			if (pos < text.length() && text.charAt(pos) == '(') {
				pos++;
				List<Expression> params = new ArrayList<>();
				skipSpaces();
				if (pos < text.length() && text.charAt(pos) == ')') {
					pos++;
				} else {
					params.add(comparison());
					while (peekOperator(",") != null) {
						pos++;
						params.add(comparison());
					}
					expect(')');
				}
				return new FunctionExpr(name, params);
			}
			return new VarExpr(name);
		}
		throw fault("unexpected '" + c + "'");
	}

	/**
	 * The cursor is on the opening quote; a doubled quote inside stands for one, so "a""b" yields
	 * a"b.
	 */
	private Expression string() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true) {
			if (pos >= text.length()) {
				throw fault("text not closed");
			}
			char c = text.charAt(pos++);
			if (c == '"') {
				if (pos < text.length() && text.charAt(pos) == '"') {
					sb.append('"');
					pos++;
				} else {
					return new StringExpr(sb.toString());
				}
			} else {
				sb.append(c);
			}
		}
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '$' || c == '_' || c == '!' || c == '.' || c == ':' || c == '#';
	}

	/**
	 * Returns the first listed operator at the cursor without consuming it; callers advance pos by
	 * its length.
	 */
	private String peekOperator(String... ops) {
		skipSpaces();
		for (String op : ops) {
			if (text.startsWith(op, pos)) {
				return op;
			}
		}
		return null;
	}

	private void expect(char c) {
		skipSpaces();
		if (pos >= text.length() || text.charAt(pos) != c) {
			throw fault("'" + c + "' expected");
		}
		pos++;
	}

	private void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private IllegalArgumentException fault(String what) {
		// Positions are reported 1-based: a fault at index 0 reads 'at 1'.
		return new IllegalArgumentException(what + " at " + (pos + 1) + " in " + text);
	}
}
