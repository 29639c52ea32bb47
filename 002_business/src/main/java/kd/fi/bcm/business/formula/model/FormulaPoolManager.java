package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * The function calls of one formula, pooled by function name. The formula is parsed as a
 * spreadsheet formula (texts in single or double quotes); function names are kept in upper case, so
 * the calls' arguments print with upper-case function names (v('a') prints as V("a")).
 */
public class FormulaPoolManager {

	private final Expression root;
	private final Map<String, List<IFormula>> pool = new LinkedHashMap<>();

	/** Parses the formula; a formula that does not parse throws with the place of the fault. */
	public FormulaPoolManager(String formula) {
		// Single-quoted texts are rewritten in double quotes before parsing, so the parser sees
		// only one kind of text literal.
		this.root = collect(ExcelFormulaPaserHelper.parse(doubleQuoted(formula)));
	}

	/** The calls of a function (any case of its name), outer calls before inner ones; empty when none. */
	public List<IFormula> pull(String functionName) {
		List<IFormula> calls = pool.get(functionName.toUpperCase(Locale.ENGLISH));
		return calls == null ? Collections.emptyList() : Collections.unmodifiableList(calls);
	}

	/** The whole formula as parsed. */
	public Expression getRoot() {
		return root;
	}

	/**
	 * Returns the expression to keep in the parent's place. Function calls are replaced by copies
	 * with upper-case names, so the result must be stored back.
	 */
	private Expression collect(Expression e) {
		if (e instanceof BinaryOperationExpr) {
			BinaryOperationExpr b = (BinaryOperationExpr) e;
			// A binary operation may lack its left side; only the right side is always walked.
			if (b.getLeft() != null) {
				b.setLeft(collect(b.getLeft()));
			}
			b.setRight(collect(b.getRight()));
			return b;
		}
		if (e instanceof FunctionExpr) {
			FunctionExpr f = (FunctionExpr) e;
			FunctionExpr upper = new FunctionExpr(f.getFuncionName().toUpperCase(Locale.ENGLISH), f.getParams());
			Formula call = new Formula(upper.getFuncionName(), new ArrayList<ParamItem>());
			// The call is pooled before its arguments are walked, which puts outer calls ahead of
			// the calls nested in them.
			pool.computeIfAbsent(upper.getFuncionName(), k -> new ArrayList<>()).add(call);
			for (int i = 0; i < upper.getParams().size(); i++) {
				upper.getParams().set(i, collect(upper.getParams().get(i)));
				call.getParamList().add(new ParamItem(upper.getParams().get(i)));
			}
			return upper;
		}
		return e;
	}

	/** Texts in single quotes written in double quotes (a double quote inside doubled). */
	private static String doubleQuoted(String formula) {
		StringBuilder sb = new StringBuilder();
		// Zero while outside a text, else the quote that opened it. 'a"b' becomes "a""b"; an
		// unclosed text runs to the end and is left unclosed.
		char quote = 0;
		for (char c : formula.toCharArray()) {
			if (quote == 0 && (c == '\'' || c == '"')) {
				quote = c;
				sb.append('"');
			} else if (quote != 0 && c == quote) {
				quote = 0;
				sb.append('"');
			} else if (quote == '\'' && c == '"') {
				sb.append("\"\"");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
