package kd.fi.bcm.business;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The model, scenario, year and period a piece of work runs on (ids; 0 when not given), with the
 * numbers of their members, read once when first asked for.
 */
public abstract class AbstractContext implements Cloneable {

	/**
	 * Never changed after construction, so the cached model number stays valid across resetScope.
	 */
	private final long modelId;
	private long scenarioId;
	private long fyId;
	private long periodId;
	private String modelNum;
	private String scenarioNum;
	private String fyNum;
	private String periodNum;

	protected AbstractContext(long modelId, long scenarioId, long fyId, long periodId) {
		this.modelId = modelId;
		this.scenarioId = scenarioId;
		this.fyId = fyId;
		this.periodId = periodId;
	}

	public long getModelId() {
		return modelId;
	}

	public long getScenarioId() {
		return scenarioId;
	}

	public long getFyId() {
		return fyId;
	}

	public long getPeriodId() {
		return periodId;
	}

	/**
	 * Moves the context to another scenario, year and period (work that writes into a target period
	 * runs there); the member numbers are read again.
	 */
	public void resetScope(long scenarioId, long fyId, long periodId) {
		this.scenarioId = scenarioId;
		this.fyId = fyId;
		this.periodId = periodId;
		// Cleared so the getters read the new members' numbers instead of returning the old ones.
		this.scenarioNum = null;
		this.fyNum = null;
		this.periodNum = null;
	}

	public String getModelNum() {
		if (modelNum == null) {
			modelNum = MemberReader.findModelNumberById(modelId);
		}
		return modelNum;
	}

	/** The scenario's number; empty when the context has no scenario. */
	public String getScenariodNum() {
		// Null means not yet read. A missing member is cached as "", so it is looked up only once.
		if (scenarioNum == null) {
			scenarioNum = number(MemberReader.findScenaMemberById(modelId, scenarioId));
		}
		return scenarioNum;
	}

	/** The year's number; empty when the context has no year. */
	public String getFyNum() {
		if (fyNum == null) {
			fyNum = number(MemberReader.findFyMemberById(modelId, fyId));
		}
		return fyNum;
	}

	/** The period's number; empty when the context has no period. */
	public String getPeriodNum() {
		if (periodNum == null) {
			periodNum = number(MemberReader.findPeriodMemberById(modelId, periodId));
		}
		return periodNum;
	}

	private static String number(IDNumberTreeNode node) {
		return node == IDNumberTreeNode.NotFoundTreeNode ? "" : node.getNumber();
	}

	/**
	 * A field-by-field copy. All fields are primitives or strings, so resetScope on a clone leaves
	 * the original as it was.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
