package kd.fi.bcm.business.taskmanage.model;

/**
 * A filter entry of a task record: a dimension (its number and the entity of its member tree) and
 * the member the task runs for.
 */
public class TaskRecordModelFilterMemEntry {

	private final String dimensionNumber;
	private final String dimensionMembermodel;
	private final Long memberId;

	/**
	 * The dimension number is null when the entry has no dimension.
	 */
	public TaskRecordModelFilterMemEntry(String dimensionNumber, String dimensionMembermodel, Long memberId) {
		this.dimensionNumber = dimensionNumber;
		this.dimensionMembermodel = dimensionMembermodel;
		this.memberId = memberId;
	}

	public String getDimensionNumber() {
		return dimensionNumber;
	}

	public String getDimensionMembermodel() {
		return dimensionMembermodel;
	}

	public Long getMemberId() {
		return memberId;
	}
}
