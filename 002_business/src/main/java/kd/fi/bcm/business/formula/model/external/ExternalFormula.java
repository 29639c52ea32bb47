package kd.fi.bcm.business.formula.model.external;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * A call of a formula that another application's service computes (acct, acctcf, ...): it is sent
 * with its arguments as plain values and gets back its value, its error, or a note for the
 * calculation log.
 */
public class ExternalFormula extends Formula implements IFormatParam {

	private String logMsg;

	public ExternalFormula(String name, List<ParamItem> params) {
		super(name, params);
	}

	/**
	 * The arguments as plain values: a quoted text its text, a number its BigDecimal, a value fixed
	 * beforehand as it is, anything else its formula text.
	 */
	@Override
	public List<Object> formatParam() {
		List<Object> values = new ArrayList<>();
		for (ParamItem item : getParamList()) {
			Object p = item.getParam();
			// A parsed text or number is sent as its value, not as the expression object.
			if (p instanceof StringExpr) {
				values.add(((StringExpr) p).getValue());
			} else if (p instanceof NumberExpr) {
				values.add(((NumberExpr) p).getValue());
			} else if (p == null || p instanceof String || p instanceof BigDecimal || p instanceof Number || p instanceof Boolean) {
				values.add(p);
			} else {
				// Any other argument, such as a nested call or a cell, goes as its toString text,
				// so the service receives no parser objects.
				values.add(p.toString());
			}
		}
		return values;
	}

	public void setLogMsg(String logMsg) {
		this.logMsg = logMsg;
	}
}
