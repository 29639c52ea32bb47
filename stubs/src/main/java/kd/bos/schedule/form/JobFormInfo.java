package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Stand-in of the host's settings of a job's progress form: the job, the call-back that gets the
 * job's result when the form closes, whether the user may send the job to the background, how long
 * the form waits (seconds) and the page it belongs to. Once dispatched, it keeps the task that ran.
 */
public class JobFormInfo {

	private final JobInfo jobInfo;
	private CloseCallBack closeCallBack;
	private boolean canBackground;
	private int timeout;
	private String parentPageId;
	private AbstractTask task;

	public JobFormInfo(JobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	public JobInfo getJobInfo() {
		return jobInfo;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public void setCanBackground(boolean canBackground) {
		this.canBackground = canBackground;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	/** The task that ran the job; null before it is dispatched. */
	public AbstractTask getTask() {
		return task;
	}

	void setTask(AbstractTask task) {
		this.task = task;
	}
}
