package kd.fi.bcm.business.taskmanage.status;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.common.model.ResultBox;

/**
 * What finishing or cancelling a task activity did: the messages of a refusal, the activities
 * done, the result and name of the last merge-control operation run, the new status of the task,
 * the user task's current activity and the description of the operation for the log.
 */
public class TaskOperateResult {

	/**
	 * This list is never replaced. A refusal is recorded by adding to the list getResult returns.
	 */
	private final List<String> result = new ArrayList<>();
	private List<UserTaskInfoModel> successList = new ArrayList<>();
	/**
	 * Null until a merge-control operation has run.
	 */
	private ResultBox lastStatusResult;
	private String operName;
	private String newRecordStatus;
	private Long curActivityId;
	private String operDescriotion;

	public static TaskOperateResult of() {
		// Each call gives a new, empty result.
		return new TaskOperateResult();
	}

	/** The messages of a refusal (the list itself). */
	public List<String> getResult() {
		return result;
	}

	public List<UserTaskInfoModel> getSuccessList() {
		return successList;
	}

	/**
	 * The list is kept, not copied, and null is accepted; getSuccessList then answers null.
	 */
	public void setSuccessList(List<UserTaskInfoModel> successList) {
		this.successList = successList;
	}

	public ResultBox getLastStatusResult() {
		return lastStatusResult;
	}

	public void setLastStatusResult(ResultBox lastStatusResult) {
		this.lastStatusResult = lastStatusResult;
	}

	public String getOperName() {
		return operName;
	}

	public void setOperName(String operName) {
		this.operName = operName;
	}

	public String getNewRecordStatus() {
		return newRecordStatus;
	}

	public void setNewRecordStatus(String newRecordStatus) {
		this.newRecordStatus = newRecordStatus;
	}

	public Long getCurActivityId() {
		return curActivityId;
	}

	public void setCurActivityId(Long curActivityId) {
		// Null until set.
		this.curActivityId = curActivityId;
	}

	public String getOperDescriotion() {
		return operDescriotion;
	}

	public void setOperDescriotion(String operDescriotion) {
		this.operDescriotion = operDescriotion;
	}
}
