package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The V_DM_V formula of disclosure datasets: the value of one combination of a model's members,
 * V_DM_V("SHOWNUMBER","DIM.MEMBER,DIM.{MEMBER;MEMBER},...","",""), a dimension written by its
 * short number, several members of a dimension summed.
 */
public class VDmFormula {

	public static final String NAME = "V_DM_V";

	private final String modelShowNumber;
	private final String expression;

	private VDmFormula(String modelShowNumber, String expression) {
		this.modelShowNumber = modelShowNumber;
		this.expression = expression;
	}

	/** The show number of the model the formula reads. */
	public String getModelShowNumber() {
		return modelShowNumber;
	}

	/** The member combination ("E.E01,FY.FY2021,..."). */
	public String getExpression() {
		return expression;
	}

	/**
	 * The formula of a V_DM_V text; null when the text is no V_DM_V formula (another function, or
	 * fewer than two quoted arguments).
	 */
	public static VDmFormula parse(String formulaText) {
		if (formulaText == null) {
			return null;
		}
		String t = formulaText.trim();
		// The name is matched case-sensitively and must touch its parenthesis. A text with
		// anything after its last ")" is refused.
		if (!t.startsWith(NAME + "(") || !t.endsWith(")")) {
			return null;
		}
		List<String> args = quotedArgs(t.substring(NAME.length() + 1, t.length() - 1));
		// Only the first two quoted arguments are kept; any further ones, such as the trailing
		// "","", are ignored.
		return args.size() < 2 ? null : new VDmFormula(args.get(0), args.get(1));
	}

	/** The quoted arguments of a formula's argument text, in order ("a","b" gives a and b). */
	public static List<String> quotedArgs(String argText) {
		List<String> args = new ArrayList<>();
		int i = 0;
		while (i < argText.length()) {
			// Quotes cannot be escaped, and text outside quotes is skipped: "a""b" gives a and b,
			// and an unclosed quote drops the rest.
			int open = argText.indexOf('"', i);
			if (open < 0) {
				break;
			}
			int close = argText.indexOf('"', open + 1);
			if (close < 0) {
				break;
			}
			args.add(argText.substring(open + 1, close));
			i = close + 1;
		}
		return args;
	}

	/**
	 * An item of a member combination split into its dimension and its member(s) at the first dot:
	 * "E.E01" gives [E, E01], "A.{1001.50}" gives [A, {1001.50}]; an item without a dot gives
	 * itself alone.
	 */
	public static String[] splitDimAndMemb(String item) {
		String t = item == null ? "" : item.trim();
		int dot = t.indexOf('.');
		// A leading dot counts as no dot: ".E01" gives [".E01"].
		if (dot <= 0) {
			return new String[] { t };
		}
		return new String[] { t.substring(0, dot).trim(), t.substring(dot + 1).trim() };
	}
}
