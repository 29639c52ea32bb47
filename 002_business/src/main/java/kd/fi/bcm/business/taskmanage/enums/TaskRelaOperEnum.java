package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The merge-control operation an activity runs on the org's data when it is finished (and takes
 * back when the finish is cancelled), as the activity keeps it ("relevantop"): none, the flow
 * submit (sent back on cancel; watched, so it runs as a logged stage operation of the merge
 * control), or the archive (its archive taken back on cancel).
 */
public enum TaskRelaOperEnum {

	/**
	 * The codes are the values saved in "relevantop"; changing them changes what saved activities
	 * mean.
	 */
	NULL("0", "无", "TaskRelaOperEnum_0", false),
	SUBMIT("1", "报表提交", "TaskRelaOperEnum_1", true),
	ARCHIVE("2", "归档", "TaskRelaOperEnum_2", false);

	private final String code;
	private final String name;
	private final String key;
	private final boolean watchable;

	TaskRelaOperEnum(String code, String name, String key, boolean watchable) {
		this.code = code;
		this.name = name;
		this.key = key;
		this.watchable = watchable;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		// The name is the default text of the resource key.
		return ResManager.loadKDString(name, key, "fi-bcm-business");
	}

	/** Whether the operation runs as a stage operation of the merge control (logged as one). */
	public boolean isWatchable() {
		return watchable;
	}

	/** The operation of the code; NULL for an empty or unknown code. */
	public static TaskRelaOperEnum getEnumByCode(String code) {
		for (TaskRelaOperEnum e : values()) {
			// The call runs on the constant's code, so a null code matches nothing and gives NULL.
			if (e.code.equals(code)) {
				return e;
			}
		}
		return NULL;
	}
}
