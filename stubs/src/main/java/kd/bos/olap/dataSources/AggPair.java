package kd.bos.olap.dataSources;

import java.util.Locale;

/**
 * Stand-in of the host's aggregation pair: a member and how it adds into its parent. The operator
 * is a sign ({@code + - * / % ~ ^}), the member rows' code (1 to 5 for {@code + - * / ~}) or a
 * name (ADD, SUBTRACT, MULTIPLY, DIVIDE, PERCENT, SKIP/IGNORE/NEVER); none means {@code +};
 * {@code ~} and {@code ^} leave the member out.
 */
public class AggPair {

	private final String name;
	private final String aggOprt;

	public AggPair(String name, String aggOprt) {
		this.name = name;
		this.aggOprt = aggOprt;
	}

	public String getName() {
		return name;
	}

	public String getAggOprt() {
		return aggOprt;
	}

	/** The operator as one of {@code + - * / % ~}. */
	public char sign() {
		return sign(aggOprt);
	}

	/** An aggregation operator (sign, code or name) as one of {@code + - * / % ~}. */
	public static char sign(String aggOprt) {
		if (aggOprt == null || aggOprt.trim().isEmpty()) {
			return '+';
		}
		switch (aggOprt.trim().toUpperCase(Locale.ROOT)) {
			case "+": case "1": case "ADD": case "PLUS":
				return '+';
			case "-": case "2": case "SUB": case "SUBTRACT": case "MINUS":
				return '-';
			case "*": case "3": case "MUL": case "MULTIPLY":
				return '*';
			case "/": case "4": case "DIV": case "DIVIDE":
				return '/';
			case "%": case "PERCENT":
				return '%';
			case "~": case "^": case "5": case "SKIP": case "IGNORE": case "NONE": case "NEVER":
				return '~';
			default:
				throw new IllegalArgumentException("unknown aggregation operator " + aggOprt
						+ "; known: + - * / % ~ ^, codes 1-5 (+ - * / ~), ADD SUBTRACT MULTIPLY DIVIDE PERCENT SKIP");
		}
	}

	@Override
	public String toString() {
		return sign() == '+' ? name : sign() + name;
	}
}
