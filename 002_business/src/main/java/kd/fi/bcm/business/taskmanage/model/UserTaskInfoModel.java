package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * An activity of a user task (bcm_usertaskinfo): the template's activity, its execution sequence
 * and its status (changed in memory by finishing or cancelling, saved by the caller).
 */
public class UserTaskInfoModel {

	private final long id;
	private final long usertask;
	private final int executeseq;
	private final TaskActivityModel activityModel;
	private String status;
	private UserTaskModel userTaskModel;

	private UserTaskInfoModel(DynamicObject info) {
		this.id = info.getLong("id");
		// Only the id of the user task is read; the user task itself is loaded on demand by
		// getUserTaskModel.
		this.usertask = info.getLong("usertask_id");
		this.executeseq = info.getInt("executeseq");
		this.status = info.getString("status");
		DynamicObject act = info.getDynamicObject("activity");
		// The activity is loaded in full, so its templates are complete; it is null when the row
		// has none.
		this.activityModel = act == null ? null
				: TaskActivityModel.of(BusinessDataServiceHelper.loadSingleFromCache(act.getLong("id"), "bcm_taskactivity"));
	}

	/** The activity of a loaded bcm_usertaskinfo object. */
	public static UserTaskInfoModel of(DynamicObject info) {
		return new UserTaskInfoModel(info);
	}

	/** The user task's activity with the id; one that is not there is refused. */
	public static UserTaskInfoModel dynToModel(Long id) {
		DynamicObject info = id == null ? null : BusinessDataServiceHelper.loadSingle(id, "bcm_usertaskinfo");
		if (info == null) {
			// The message names the id that was asked for, null included.
			throw new KDBizException(String.format(ResManager.loadKDString("任务活动%s不存在。", "UserTaskInfoModel_0",
					"fi-bcm-business"), id));
		}
		return new UserTaskInfoModel(info);
	}

	public Long getId() {
		return id;
	}

	public Long getUsertask() {
		return usertask;
	}

	/** The user task the activity belongs to (loaded once). */
	public UserTaskModel getUserTaskModel() {
		// Nothing is kept when the load throws, so a missing user task throws on every call.
		if (userTaskModel == null) {
			userTaskModel = UserTaskModel.dynToModel(usertask);
		}
		return userTaskModel;
	}

	/** The id of the template's activity. */
	public Long getActivity() {
		// 0 when the row has no activity.
		return activityModel == null ? 0L : activityModel.getId();
	}

	public TaskActivityModel getActivityModel() {
		return activityModel;
	}

	public int getExecuteseq() {
		return executeseq;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Only the model changes; the caller saves it.
	 */
	public void setStatus(String status) {
		this.status = status;
	}
}
