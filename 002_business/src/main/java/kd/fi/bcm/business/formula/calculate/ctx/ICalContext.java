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

	/** The number of the org the formulas are computed for; null when none is set. */
	String getOrg();

	/** The number of the year; null when there is none. */
	String getYear();

	/** The number of the period; null when there is none. */
	String getPeriod();

	/** The number of the scenario; null when there is none. */
	String getScenario();

	/** The number of the currency the values are in; null when none is set. */
	String getCurrency();

	/** The common dimension (an assistant dimension shared by the formulas); null when none is set. */
	String getCommonDimension();

	/** The id of the org whose data is computed; 0 when the context has none. */
	long getOrgId();

	/** The id of the currency member the data is in; null when the context fixes no currency. */
	Long getCurrencyId();

	/** The model's process members: number to id. */
	java.util.Map<String, Long> getBpNumber2Id();

	/** The process members (numbers) a run is limited to ("processList"); empty when it is not. */
	java.util.List<String> getProcessList();
}
