package kd.fi.bcm.business.formula.model;

import java.util.List;

import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * A function call of a formula, as a formula pool holds it.
 */
public interface IFormula {

	/** The call's arguments in order. */
	List<ParamItem> getParamList();

	/** Writes the call's computed value back. */
	void setValue(Object value);

	/** Keeps why the call could not be computed. */
	void setException(Exception exception);

	/** The call's own key, unique among the calls of a run (results are handed back by it). */
	String getUUID();
}
