package kd.fi.bcm.formplugin.intergration.util;

import java.util.Locale;

import kd.bos.form.FormShowParameter;

/**
 * The guide pages of the fetch formulas (acct, acctcf, v...): which page edits a formula, and the
 * formula as the pages read it.
 */
public final class ShowFormulaUtil {

	private ShowFormulaUtil() {
	}

	/**
	 * Makes the parameter open the guide page of the formula (by its number): the page
	 * "bcm_formula_NUMBER", in the model, told which formula it edits.
	 */
	public static void selectGuidePage(String formulaNumber, FormShowParameter parameter, long modelId) {
		// Locale.ENGLISH keeps the form id independent of the server's locale; for example, ACCT
		// opens bcm_formula_acct.
		String number = formulaNumber.toLowerCase(Locale.ENGLISH);
		parameter.setFormId("bcm_formula_" + number);
		parameter.setCustomParam("formulanumber", number);
		parameter.setCustomParam("KEY_MODEL_ID", modelId);
	}

	/**
	 * The formula with its function names and references in lower case, as the guide pages read
	 * them; the text in quotes (members, options) is kept as written.
	 */
	public static String formula2LowerCase(String formula) {
		if (formula == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(formula.length());
		// Zero means outside quotes. Only the same quote mark closes a quoted part, so the other
		// mark inside it is kept as written. An unclosed quote keeps the rest of the formula as
		// written. For example, ACCT("A01",'X') gives acct("A01",'X').
		char quote = 0;
		for (char c : formula.toCharArray()) {
			if (quote != 0) {
				sb.append(c);
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
				sb.append(c);
			} else {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}
}
