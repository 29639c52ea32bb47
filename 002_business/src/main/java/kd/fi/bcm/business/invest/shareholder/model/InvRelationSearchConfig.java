package kd.fi.bcm.business.invest.shareholder.model;

/**
 * Where shareholding relations are searched: the model, scenario, year and period, and the merge
 * node (an org) they belong to.
 */
public class InvRelationSearchConfig {

	/**
	 * All ids are primitive, so 0 stands for none. The calculation uses only the first four to
	 * filter and takes its nodes from its own set, not from orgId.
	 */
	private final long modelId;
	private final long scenarioId;
	private final long yearId;
	private final long periodId;
	private final long orgId;

	public InvRelationSearchConfig(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
		this.modelId = modelId;
		this.scenarioId = scenarioId;
		this.yearId = yearId;
		this.periodId = periodId;
		this.orgId = orgId;
	}

	public long getModelId() {
		return modelId;
	}

	public long getScenarioId() {
		return scenarioId;
	}

	public long getYearId() {
		return yearId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public long getOrgId() {
		return orgId;
	}
}
