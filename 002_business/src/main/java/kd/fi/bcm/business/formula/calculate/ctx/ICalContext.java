package kd.fi.bcm.business.formula.calculate.ctx;

/**
 * What a formula is computed for: the model (cube), the year, period and scenario of the data and
 * named values the caller hands to the formulas (rows of a table, caches).
 */
public interface ICalContext {

	/** The number of the model, which is the number of its cube. */
	String getCubeNumber();

	long getModelId();

	long getYearId();

	long getPeriodId();

	long getScenarioId();

	/** A named value the caller put; null when none has the name. */
	Object getProperty(String name);

	void setProperty(String name, Object value);
}
