package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.model.EspFormula;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.GetDimAttrFormula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.PnFormula;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Takes a cell's expression apart into its function calls: each call NAME(args) outside texts
 * becomes a formula (an external formula for a formula registered with a service, Pn, GetDimAttr,
 * ESP, else a plain call), its arguments read as Formula.parseParams reads them; an argument of an
 * external formula that is a number or an arithmetic expression ("2*3") becomes that expression.
 * The expression comes back with each call replaced by its place holder (_F0, _F1, ...: the index
 * of the formula in the list) and its remaining texts shielded by the encoder.
 */
public class ExpressParser {

	/** The expression with its calls replaced, and the calls in order. A call left open is refused. */
	public Pair<String, List<IFormula>> parse(String express, EncoderService coder) {
		String text = express == null ? "" : express.trim();
		if (text.startsWith("=")) {
			text = text.substring(1);
		}
		List<IFormula> formulas = new ArrayList<>();
		StringBuilder rest = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '"') {
				int end = closeQuote(text, i);
				rest.append(text, i, end + 1);
				i = end + 1;
				continue;
			}
			if (Character.isLetter(c) || c == '_') {
				int j = i;
				while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_' || text.charAt(j) == '.')) {
					j++;
				}
				int k = j;
				while (k < text.length() && Character.isWhitespace(text.charAt(k))) {
					k++;
				}
				if (k < text.length() && text.charAt(k) == '(') {
					int end = closeParen(text, k);
					formulas.add(toFormula(text.substring(i, end + 1)));
					rest.append("_F").append(formulas.size() - 1);
					i = end + 1;
					continue;
				}
				rest.append(text, i, j);
				i = j;
				continue;
			}
			rest.append(c);
			i++;
		}
		return Pair.onePair(coder == null ? rest.toString() : coder.encode(rest.toString()), formulas);
	}

	private static IFormula toFormula(String call) {
		String name = Formula.functionName(call);
		List<ParamItem> params = Formula.parseParams(call);
		if (PnFormula.NAME.equalsIgnoreCase(name)) {
			return new PnFormula(params);
		}
		if (GetDimAttrFormula.NAME.equalsIgnoreCase(name)) {
			return new GetDimAttrFormula(params);
		}
		if (EspFormula.NAME.equalsIgnoreCase(name)) {
			return new EspFormula(params);
		}
		if (FormulaConfig.getInstance().getFormula(name) != null && FormulaConfig.getInstance().getFormula(name).get("service") != null) {
			List<ParamItem> parsed = new ArrayList<>();
			for (ParamItem p : params) {
				parsed.add(p.getParam() instanceof String ? new ParamItem(expression((String) p.getParam())) : p);
			}
			return new ExternalFormula(name, parsed);
		}
		return new Formula(name, params);
	}

	/** A number or an arithmetic expression as its expression; anything else as its text. */
	private static Object expression(String raw) {
		if (raw.isEmpty()) {
			return raw;
		}
		try {
			Expression e = ExcelFormulaPaserHelper.parse(raw);
			if (e instanceof NumberExpr || e instanceof BinaryOperationExpr || e instanceof StringExpr) {
				return e;
			}
		} catch (RuntimeException notAnExpression) {
			// a member number, a place holder: kept as written
		}
		return raw;
	}

	private static int closeQuote(String text, int start) {
		int i = start + 1;
		while (i < text.length()) {
			if (text.charAt(i) == '"') {
				if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
					i += 2;
					continue;
				}
				return i;
			}
			i++;
		}
		throw new IllegalArgumentException("unclosed text in formula: " + text);
	}

	private static int closeParen(String text, int open) {
		int depth = 0;
		for (int i = open; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"') {
				i = closeQuote(text, i);
			} else if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return i;
			}
		}
		throw new IllegalArgumentException("unclosed call in formula: " + text);
	}
}
