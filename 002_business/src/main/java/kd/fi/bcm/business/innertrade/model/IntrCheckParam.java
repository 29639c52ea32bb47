package kd.fi.bcm.business.innertrade.model;

import java.util.List;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * How a merge table checks a seller against its buyers: the difference formula of its fields,
 * Mf(SELLFIELD, BUYFIELD, BISTYPE): the seller's amount field, the buyers' amount field (summed)
 * and the business type (field INTR_001) a difference row is filled with. Without such a formula
 * no difference is checked.
 */
public class IntrCheckParam {

	/** The field holding a row's business type. */
	public static final String BIS_FIELD = "INTR_001";

	private String mfFormulaText;
	private String sellFieldNum;
	private String buyFieldNum;
	private String fillBisType;

	/** The check of the merge fields: the first whose formula is a difference formula. */
	public static IntrCheckParam of(List<IntrField> mergeFields) {
		// Without a difference formula every value stays null.
		IntrCheckParam p = new IntrCheckParam();
		for (IntrField f : mergeFields) {
			String text = f.getFormula();
			// The first merge field whose formula starts with "Mf" (case-sensitive) and has a
			// function name wins; later ones are ignored.
			if (text != null && text.trim().startsWith(FormulaEnum.Mf.getCode()) && Formula.functionName(text) != null) {
				List<ParamItem> params = Formula.parseParams(text);
				p.mfFormulaText = text.trim();
				// Arguments the formula lacks give null.
				p.sellFieldNum = value(params, 0);
				p.buyFieldNum = value(params, 1);
				p.fillBisType = value(params, 2);
				break;
			}
		}
		return p;
	}

	private static String value(List<ParamItem> params, int i) {
		if (params.size() <= i) {
			return null;
		}
		Object v = params.get(i).getParam();
		// A quoted text gives its value and anything else its String.valueOf text, so a null
		// argument gives "null".
		return v instanceof StringExpr ? ((StringExpr) v).getValue() : String.valueOf(v);
	}

	/** The difference formula's text; null when the fields have none. */
	public String getMfFormulaText() {
		return mfFormulaText;
	}

	public String getSellFieldNum() {
		return sellFieldNum;
	}

	public String getBuyFieldNum() {
		return buyFieldNum;
	}

	/** The field a difference row's business type goes in (INTR_001). */
	public String getBisNum() {
		return BIS_FIELD;
	}

	public String getFillBisType() {
		return fillBisType;
	}
}
