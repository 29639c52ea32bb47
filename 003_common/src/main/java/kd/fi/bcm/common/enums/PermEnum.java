package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * A user's permission on a dimension member, by the value member permissions keep: read-write (1),
 * read-only (2) and none (3). The higher the value, the stricter the permission; where two sources
 * give a member different permissions the stricter one counts.
 */
public enum PermEnum {

	READWRITE(1, "读写"),
	READONLY(2, "只读"),
	NOPERM(3, "无权限");

	private final int value;
	private final String name;

	PermEnum(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		// The key is built from the ordinal, so it is one below the value: READWRITE (1) uses
		// "PermEnum_0".
		return ResManager.loadKDString(name, "PermEnum_" + ordinal(), "fi-bcm-common");
	}

	/** The permission with the value; null when no permission has it. */
	public static PermEnum getPermTypeByVal(int value) {
		for (PermEnum e : values()) {
			// Any value outside 1 to 3, including 0, gives null.
			if (e.value == value) {
				return e;
			}
		}
		return null;
	}
}
