package kd.fi.bcm.business.integrationnew.service;

/**
 * The context of one org and scheme of an integration task: the task and the pair, and the
 * execution record the run keeps its state on.
 */
public class IntegrateContext {

	private final IntegrateEntity entity;
	private final IntegrateEntity.OrgScheme orgScheme;
	private final long executeId;
	private String result = "";

	public IntegrateContext(IntegrateEntity entity, IntegrateEntity.OrgScheme orgScheme, long executeId) {
		this.entity = entity;
		this.orgScheme = orgScheme;
		this.executeId = executeId;
	}

	public IntegrateEntity getEntity() {
		return entity;
	}

	public IntegrateEntity.OrgScheme getOrgScheme() {
		return orgScheme;
	}

	public long getExecuteId() {
		return executeId;
	}

	/** What the run did, as its log records it. */
	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result == null ? "" : result;
	}

	@Override
	public String toString() {
		return entity.getModel().p2 + " " + entity.getScene().p2 + " " + entity.getYear().p2 + " "
				+ entity.getPeriod().p2 + " " + orgScheme + " #" + executeId;
	}
}
