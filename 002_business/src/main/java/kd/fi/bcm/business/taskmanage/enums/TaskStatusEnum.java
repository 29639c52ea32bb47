package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The status of a task record, a user task or one of its activities (the "status" they keep).
 */
public enum TaskStatusEnum {

	/**
	 * The codes are the saved "status" values; only FINISH's "2" counts as finished in the
	 * progress counts.
	 */
	UNSTART("0", "未开始", "TaskStatusEnum_0"),
	PROCESSING("1", "处理中", "TaskStatusEnum_1"),
	FINISH("2", "已完成", "TaskStatusEnum_2");

	private final String code;
	private final String name;
	private final String key;

	TaskStatusEnum(String code, String name, String key) {
		this.code = code;
		this.name = name;
		this.key = key;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return ResManager.loadKDString(name, key, "fi-bcm-business");
	}

	/** The status of the code; null for a code that is none. */
	public static TaskStatusEnum getEnumByCode(String code) {
		for (TaskStatusEnum e : values()) {
			if (e.code.equals(code)) {
				return e;
			}
		}
		// Unlike TaskRelaOperEnum, an unknown or null code gives null here, not a default
		// constant.
		return null;
	}
}
