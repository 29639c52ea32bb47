package kd.bos.olap.engine;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in of the host's FEL engine: the formula language of computing commands, parsed into a
 * tree and evaluated per cell. The language:
 * <pre>
 * literals      12, 1.5e3, 'text', "text", true, false, null
 * cells         v('dim@member,dim2@member2') or value(...); a bare dim@member is the same as v()
 * operators     ?:  ||  &amp;&amp;  == !=  &lt; &lt;= &gt; &gt;=  + -  * / %  unary - + !
 * functions     round(x[, n]) (half up, n defaults to 0), abs(x), min(x, ...), max(x, ...)
 * </pre>
 * An empty cell is null. {@code +} and {@code -} take null as 0 unless both sides are null;
 * {@code * / %} give null when a side is null or the divisor is 0; comparisons take null as 0;
 * {@code +} joins text when a side is text. Numbers are decimals.
 */
public final class FelExpression implements LambdaExpression {

	private interface Node {
		Object eval(Function<Map<String, String>, Object> cells);
	}

	private final String text;
	private final Function<String, Map<String, String>> coordinates;
	private final List<Map<String, String>> references = new ArrayList<>();
	private final Node root;
	private int pos;

	private FelExpression(String text, Function<String, Map<String, String>> coordinates) {
		this.text = text == null ? "" : text;
		this.coordinates = coordinates;
		this.root = parseAll();
	}

	/** Parses an expression; {@code coordinates} turns the text of a cell reference into dimension to member. */
	public static FelExpression parse(String text, Function<String, Map<String, String>> coordinates) {
		return new FelExpression(text, coordinates);
	}

	@Override
	public List<Map<String, String>> references() {
		return Collections.unmodifiableList(references);
	}

	@Override
	public Object evaluate(Function<Map<String, String>, Object> cells) {
		return root.eval(cells);
	}

	@Override
	public String toString() {
		return text;
	}

	// ------------------------------------------------------------------ parser

	private Node parseAll() {
		Node n = ternary();
		skip();
		if (pos < text.length()) {
			throw error("unexpected '" + text.charAt(pos) + "'");
		}
		return n;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("FEL expression " + text + ": " + message + " at " + pos);
	}

	private void skip() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private boolean eat(String op) {
		skip();
		if (text.startsWith(op, pos)) {
			pos += op.length();
			return true;
		}
		return false;
	}

	private char peek() {
		skip();
		return pos < text.length() ? text.charAt(pos) : '\0';
	}

	private Node ternary() {
		Node cond = or();
		if (eat("?")) {
			Node a = ternary();
			if (!eat(":")) {
				throw error("':' expected");
			}
			Node b = ternary();
			return c -> truth(cond.eval(c)) ? a.eval(c) : b.eval(c);
		}
		return cond;
	}

	private Node or() {
		Node left = and();
		while (eat("||")) {
			Node l = left;
			Node r = and();
			left = c -> truth(l.eval(c)) || truth(r.eval(c));
		}
		return left;
	}

	private Node and() {
		Node left = equality();
		while (eat("&&")) {
			Node l = left;
			Node r = equality();
			left = c -> truth(l.eval(c)) && truth(r.eval(c));
		}
		return left;
	}

	private Node equality() {
		Node left = relational();
		while (true) {
			boolean eq;
			if (eat("==")) {
				eq = true;
			} else if (eat("!=")) {
				eq = false;
			} else {
				return left;
			}
			Node l = left;
			Node r = relational();
			left = c -> (compare(l.eval(c), r.eval(c)) == 0) == eq;
		}
	}

	private Node relational() {
		Node left = additive();
		while (true) {
			String op;
			if (eat("<=")) {
				op = "<=";
			} else if (eat(">=")) {
				op = ">=";
			} else if (eat("<")) {
				op = "<";
			} else if (eat(">")) {
				op = ">";
			} else {
				return left;
			}
			Node l = left;
			Node r = additive();
			String o = op;
			left = c -> {
				int cmp = compare(l.eval(c), r.eval(c));
				switch (o) {
					case "<":
						return cmp < 0;
					case "<=":
						return cmp <= 0;
					case ">":
						return cmp > 0;
					default:
						return cmp >= 0;
				}
			};
		}
	}

	private Node additive() {
		Node left = multiplicative();
		while (true) {
			char op = peek();
			if (op != '+' && op != '-') {
				return left;
			}
			pos++;
			Node l = left;
			Node r = multiplicative();
			left = op == '+' ? c -> plus(l.eval(c), r.eval(c)) : c -> minus(l.eval(c), r.eval(c));
		}
	}

	private Node multiplicative() {
		Node left = unary();
		while (true) {
			char op = peek();
			if (op != '*' && op != '/' && op != '%') {
				return left;
			}
			pos++;
			Node l = left;
			Node r = unary();
			left = c -> times(op, l.eval(c), r.eval(c));
		}
	}

	private Node unary() {
		char op = peek();
		if (op == '-' || op == '+') {
			pos++;
			Node n = unary();
			return op == '+' ? n : c -> {
				Object v = n.eval(c);
				return v == null ? null : number(v).negate();
			};
		}
		if (op == '!' && !text.startsWith("!=", pos)) {
			pos++;
			Node n = unary();
			return c -> !truth(n.eval(c));
		}
		return primary();
	}

	private Node primary() {
		char ch = peek();
		if (ch == '(') {
			pos++;
			Node n = ternary();
			if (!eat(")")) {
				throw error("')' expected");
			}
			return n;
		}
		if (ch == '\'' || ch == '"') {
			String s = string(ch);
			return c -> s;
		}
		if (Character.isDigit(ch) || ch == '.') {
			BigDecimal d = numberLiteral();
			return c -> d;
		}
		if (Character.isLetter(ch) || ch == '_') {
			int start = pos;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
				pos++;
			}
			String name = text.substring(start, pos);
			if (pos < text.length() && text.charAt(pos) == '@') {
				pos++;
				int ms = pos;
				while (pos < text.length() && isMemberChar(text.charAt(pos))) {
					pos++;
				}
				if (ms == pos) {
					throw error("member expected after " + name + "@");
				}
				return cell(text.substring(start, pos));
			}
			if (peek() == '(') {
				pos++;
				List<Node> args = new ArrayList<>();
				List<Object> literals = new ArrayList<>();
				if (!eat(")")) {
					do {
						int before = pos;
						char q = peek();
						Node arg = ternary();
						args.add(arg);
						literals.add(q == '\'' || q == '"' ? literal(before) : null);
					} while (eat(","));
					if (!eat(")")) {
						throw error("')' expected");
					}
				}
				return function(name, args, literals);
			}
			switch (name.toLowerCase(Locale.ROOT)) {
				case "true":
					return c -> Boolean.TRUE;
				case "false":
					return c -> Boolean.FALSE;
				case "null":
					return c -> null;
				default:
					throw error("unknown name " + name);
			}
		}
		throw error(ch == '\0' ? "unexpected end" : "unexpected '" + ch + "'");
	}

	/** The text of a string literal argument that started at {@code before}, when it was only that. */
	private String literal(int before) {
		int end = pos;
		pos = before;
		char q = peek();
		String s = string(q);
		skip();
		boolean whole = pos == end;
		pos = end;
		return whole ? s : null;
	}

	private static boolean isMemberChar(char ch) {
		return Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.';
	}

	private String string(char quote) {
		pos++;
		StringBuilder sb = new StringBuilder();
		while (pos < text.length() && text.charAt(pos) != quote) {
			char ch = text.charAt(pos++);
			if (ch == '\\' && pos < text.length()) {
				ch = text.charAt(pos++);
			}
			sb.append(ch);
		}
		if (pos >= text.length()) {
			throw error("unclosed string");
		}
		pos++;
		return sb.toString();
	}

	private BigDecimal numberLiteral() {
		int start = pos;
		while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
			pos++;
		}
		if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
			int mark = pos++;
			if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
				pos++;
			}
			if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
					pos++;
				}
			} else {
				pos = mark;
			}
		}
		try {
			return new BigDecimal(text.substring(start, pos));
		} catch (NumberFormatException e) {
			throw error("bad number " + text.substring(start, pos));
		}
	}

	private Node cell(String reference) {
		Map<String, String> coords = coordinates.apply(reference);
		references.add(coords);
		return c -> c.apply(coords);
	}

	private Node function(String name, List<Node> args, List<Object> literals) {
		switch (name.toLowerCase(Locale.ROOT)) {
			case "v":
			case "value": {
				if (args.isEmpty()) {
					throw error(name + "() needs a cell reference");
				}
				if (!literals.contains(null)) {
					StringBuilder sb = new StringBuilder();
					for (Object l : literals) {
						sb.append(sb.length() == 0 ? "" : ",").append(l);
					}
					return cell(sb.toString());
				}
				return c -> {
					StringBuilder sb = new StringBuilder();
					for (Node a : args) {
						sb.append(sb.length() == 0 ? "" : ",").append(a.eval(c));
					}
					return c.apply(coordinates.apply(sb.toString()));
				};
			}
			case "round":
				if (args.isEmpty() || args.size() > 2) {
					throw error("round(x[, n]) takes one or two arguments");
				}
				return c -> {
					Object v = args.get(0).eval(c);
					if (v == null) {
						return null;
					}
					int scale = args.size() > 1 ? number(args.get(1).eval(c)).intValue() : 0;
					return number(v).setScale(scale, RoundingMode.HALF_UP);
				};
			case "abs":
				if (args.size() != 1) {
					throw error("abs(x) takes one argument");
				}
				return c -> {
					Object v = args.get(0).eval(c);
					return v == null ? null : number(v).abs();
				};
			case "min":
			case "max": {
				boolean max = "max".equalsIgnoreCase(name);
				return c -> {
					BigDecimal best = null;
					for (Node a : args) {
						Object v = a.eval(c);
						if (v != null) {
							BigDecimal d = number(v);
							if (best == null || (max ? d.compareTo(best) > 0 : d.compareTo(best) < 0)) {
								best = d;
							}
						}
					}
					return best;
				};
			}
			default:
				throw error("unknown function " + name);
		}
	}

	// ------------------------------------------------------------------ values

	private static boolean truth(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return number(v).signum() != 0;
		}
		return !v.toString().isEmpty();
	}

	static BigDecimal number(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a number: " + v);
		}
	}

	private static boolean isText(Object v) {
		return v instanceof String || v instanceof Character;
	}

	private static Object plus(Object a, Object b) {
		if (isText(a) || isText(b)) {
			return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
		}
		if (a == null && b == null) {
			return null;
		}
		return (a == null ? BigDecimal.ZERO : number(a)).add(b == null ? BigDecimal.ZERO : number(b));
	}

	private static Object minus(Object a, Object b) {
		if (a == null && b == null) {
			return null;
		}
		return (a == null ? BigDecimal.ZERO : number(a)).subtract(b == null ? BigDecimal.ZERO : number(b));
	}

	private static Object times(char op, Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		if (op == '*') {
			return x.multiply(y);
		}
		if (y.signum() == 0) {
			return null;
		}
		return op == '/' ? x.divide(y, MathContext.DECIMAL128) : x.remainder(y);
	}

	private static int compare(Object a, Object b) {
		if (isText(a) && isText(b)) {
			return a.toString().compareTo(b.toString());
		}
		if ((isText(a) && b == null) || (a == null && isText(b))) {
			return (a == null ? "" : a.toString()).compareTo(b == null ? "" : b.toString());
		}
		if (isText(a) || isText(b)) {
			try {
				return number(a == null ? BigDecimal.ZERO : a).compareTo(number(b == null ? BigDecimal.ZERO : b));
			} catch (IllegalArgumentException e) {
				return String.valueOf(a).compareTo(String.valueOf(b));
			}
		}
		return (a == null ? BigDecimal.ZERO : number(a)).compareTo(b == null ? BigDecimal.ZERO : number(b));
	}
}
