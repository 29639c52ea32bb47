package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/**
 * Stand-in of the host's description of a scheduled job: its id and name, the application it runs
 * for, its kind, the task class that does it, its parameters and the user and language it runs as.
 */
public class JobInfo {

	private String id;
	private String name;
	private String appId;
	private JobType jobType;
	private String taskClassname;
	private Map<String, Object> params = new HashMap<>();
	private Lang runByLang;
	private long runByUserId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	public String getTaskClassname() {
		return taskClassname;
	}

	public void setTaskClassname(String taskClassname) {
		this.taskClassname = taskClassname;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params == null ? new HashMap<>() : params;
	}

	public void setRunByLang(Lang runByLang) {
		this.runByLang = runByLang;
	}

	public void setRunByUserId(long runByUserId) {
		this.runByUserId = runByUserId;
	}
}
