package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Where the formulas of an investment work paper are worked out: the model, scenario, year and
 * period, the paper's merge node and its consolidation scheme, the paper's spreadsheet model and
 * whether its relation units float as rows.
 */
public class InvestFormulaContext {

	private final long modelId;
	private final Long scenarioId;
	private final Long yearId;
	private final Long periodId;
	private SpreadManager sheet;
	private Long mergeOrgId;
	private boolean flowRow;
	private long cslschemeId;

	public InvestFormulaContext(long modelId, Long scenarioId, Long yearId, Long periodId) {
		this.modelId = modelId;
		this.scenarioId = scenarioId;
		this.yearId = yearId;
		this.periodId = periodId;
	}

	public long getModelId() {
		return modelId;
	}

	public Long getScenarioId() {
		return scenarioId;
	}

	public Long getYearId() {
		return yearId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public SpreadManager getSheet() {
		return sheet;
	}

	public void setSheet(SpreadManager sheet) {
		this.sheet = sheet;
	}

	public Long getMergeOrgId() {
		return mergeOrgId;
	}

	public void setMergeOrgId(Long mergeOrgId) {
		this.mergeOrgId = mergeOrgId;
	}

	public boolean isFlowRow() {
		return flowRow;
	}

	public void setFlowRow(boolean flowRow) {
		this.flowRow = flowRow;
	}

	public void setCslschemeId(long cslschemeId) {
		this.cslschemeId = cslschemeId;
	}
}
