package kd.fi.bcm.business.invest.relation;

/**
 * Where a change of investment relations is logged: the model, scenario, year and period, and the
 * merge node (its stored member) whose relations changed.
 */
public class InvRelationLogContext {

	/**
	 * The model and merge node are boxed and may be null; the others are primitive. saveLogs
	 * writes all five into every log row unchanged.
	 */
	private final Long modelId;
	private final long scenarioId;
	private final long yearId;
	private final long periodId;
	private final Long mergeNodeId;

	public InvRelationLogContext(Long modelId, long scenarioId, long yearId, long periodId, Long mergeNodeId) {
		this.modelId = modelId;
		this.scenarioId = scenarioId;
		this.yearId = yearId;
		this.periodId = periodId;
		this.mergeNodeId = mergeNodeId;
	}

	public Long getModelId() {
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

	public Long getMergeNodeId() {
		return mergeNodeId;
	}
}
