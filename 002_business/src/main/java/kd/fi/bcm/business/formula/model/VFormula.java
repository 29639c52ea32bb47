package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;

import kd.fi.bcm.business.formula.param.ParamList;

/**
 * The v() formula of business rules: the value of a cell, v("A@A100","E@E01",...), each argument a
 * member written shortnumber@number (the run's context gives the dimensions left out).
 */
public class VFormula extends Formula {

	public static final String NAME = "v";

	public VFormula() {
		super(NAME, new ArrayList<>());
	}

	/** Takes the arguments in place of the ones the formula had. */
	public void initParam(ParamList params) {
		// Cleared first so the arguments replace the old ones; null leaves the formula without
		// arguments.
		getParamList().clear();
		if (params != null) {
			getParamList().addAll(params);
		}
	}
}
