package kd.fi.bcm.business.formula.model;

import java.util.List;

import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * Pn(startYear, startPeriod, endYear, endPeriod): the number of months from the first year and
 * period to the second. A year is "currentYear"/"startYear", a period "currentPeriod"/"startPeriod",
 * or either names a column of a row the caller put into the context as "ROW@COLUMN".
 */
public class PnFormula extends Formula {

	public static final String NAME = "Pn";

	public PnFormula(List<ParamItem> params) {
		super(NAME, params);
	}

	/** The formula of a text "Pn(...)". */
	public static PnFormula parse(String text) {
		// Arguments are taken in order as written. Their count is not checked here, so a call with
		// fewer than four is built as it is.
		return new PnFormula(parseParams(text));
	}
}
