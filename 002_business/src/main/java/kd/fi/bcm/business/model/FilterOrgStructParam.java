package kd.fi.bcm.business.model;

/**
 * Where orgs are looked at in the merge structure: the model, the scenario, the fiscal year (by
 * its number, e.g. FY2024) and the period.
 */
public class FilterOrgStructParam {

	private final long modelId;
	private final long scenarioId;
	private final String yearNum;
	private final long periodId;

	public FilterOrgStructParam(long modelId, long scenarioId, String yearNum, long periodId) {
		this.modelId = modelId;
		this.scenarioId = scenarioId;
		this.yearNum = yearNum;
		this.periodId = periodId;
	}

	/** The same with the fiscal year by its id (a bcm_fymembertree row; no number when there is none). */
	public FilterOrgStructParam(long modelId, long scenarioId, long yearId, long periodId) {
		this(modelId, scenarioId, yearNumber(yearId), periodId);
	}

	/**
	 * Null when no bcm_fymembertree row has the id. The object is still built, and getYearNum then
	 * returns null.
	 */
	private static String yearNumber(long yearId) {
		kd.bos.dataentity.entity.DynamicObject year = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_fymembertree",
				"number", new kd.bos.orm.query.QFilter("id", "=", yearId).toArray());
		return year == null ? null : year.getString("number");
	}

	public long getModelId() {
		return modelId;
	}

	public long getScenarioId() {
		return scenarioId;
	}

	public String getYearNum() {
		return yearNum;
	}

	public long getPeriodId() {
		return periodId;
	}
}
