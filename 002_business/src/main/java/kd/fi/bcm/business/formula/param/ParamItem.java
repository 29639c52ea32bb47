package kd.fi.bcm.business.formula.param;

/**
 * An argument of a formula's function call: the parsed argument (an expression of the formula
 * parser, a cell, a value). Its text is the argument as the formula pool writes it.
 */
public class ParamItem {

	private Object param;

	public ParamItem(Object param) {
		this.param = param;
	}

	/** The parsed argument. */
	public Object getParam() {
		return param;
	}

	/** Replaces the argument by a fixed one (a value computed beforehand, a pinned member). */
	public void fixParam(Object param) {
		// Changes this item in place, so every list holding it, such as a pooled call's arguments,
		// sees the fixed value.
		this.param = param;
	}

	@Override
	public String toString() {
		return String.valueOf(param);
	}
}
