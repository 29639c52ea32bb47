package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Services of the formulas of checks and business rules.
 */
public class ChkFormulaServiceHelper {

	private ChkFormulaServiceHelper() {
	}

	/**
	 * The extension-model fetch X(...) of a formula term as it is shown: the call from "X(" to its
	 * closing bracket, without the text around it and with the blanks outside quotes dropped. For
	 * example " - X( 'a', \"b c\" ) * 2" gives "X('a',\"b c\")".
	 */
	public static String formatXdmExpression(String expression) {
		// Only the first "X(" is taken.
		int begin = expression.indexOf("X(");
		if (begin < 0) {
			// With no call, the whole text is returned trimmed.
			return expression.trim();
		}
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		char quote = 0;
		for (int i = begin; i < expression.length(); i++) {
			char c = expression.charAt(i);
			// Inside quotes every character is kept, blanks and brackets included, until the same
			// quote mark closes them; nothing is treated as an escape.
			if (quote != 0) {
				sb.append(c);
				if (c == quote) {
					quote = 0;
				}
				continue;
			}
			if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (Character.isWhitespace(c)) {
				continue;
			}
			sb.append(c);
			// This returns at the bracket that closes "X(".
			if (depth == 0 && c == ')') {
				return sb.toString();
			}
		}
		// This is reached when the text ends before that bracket or inside an open quote.
		throw new KDBizException(ResManager.loadKDString("缺少(与之匹配的符号)。", "ChkFormulaServiceHelper_0", "fi-bcm-business"));
	}

	/**
	 * The settings kept in an extension-model fetch X(...): the text of its last argument, the
	 * serialized settings of the dialog that built it (a CommonFormulaModel). For example
	 * X("XM01","amount","rO0AB...") gives rO0AB...; null when the formula has no such call or the
	 * call no argument.
	 */
	public static String parseXdmFormula(String fullFormula) {
		if (fullFormula == null || !fullFormula.contains("X(")) {
			return null;
		}
		String call = formatXdmExpression(fullFormula);
		List<ParamItem> params = Formula.parseParams(call);
		if (params.isEmpty()) {
			return null;
		}
		Object last = params.get(params.size() - 1).getParam();
		// A string literal gives its value without the quotes; any other argument gives its text.
		return last instanceof StringExpr
				? ((StringExpr) last).getValue() : String.valueOf(last);
	}
}
