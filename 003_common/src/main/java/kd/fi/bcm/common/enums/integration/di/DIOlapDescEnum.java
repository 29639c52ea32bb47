package kd.fi.bcm.common.enums.integration.di;

import kd.bos.dataentity.resource.ResManager;

/**
 * The result codes a data-integration comparison row keeps in "fmsg": why a row was not matched
 * to model members, or what became of it in the cube.
 */
public enum DIOlapDescEnum {

	NO_MEMBER_MAPPING("1", "未找到成员映射"),
	NO_TARGET_MEMBER("2", "目标成员不存在"),
	SAVED("3", "已入库"),
	NOT_LEAF("4", "目标成员非明细成员");

	private final String index;
	private final String name;

	DIOlapDescEnum(String index, String name) {
		this.index = index;
		this.name = name;
	}

	public String getIndex() {
		return index;
	}

	public String getName() {
		// The resource key uses ordinal(), so reordering the constants moves their translations.
		return ResManager.loadKDString(name, "DIOlapDescEnum_" + ordinal(), "fi-bcm-common");
	}

	/** The description of the code; null when no code matches. */
	public static String getNameByIndex(String index) {
		for (DIOlapDescEnum e : values()) {
			// The match is case-sensitive; a null index gives null.
			if (e.index.equals(index)) {
				return e.getName();
			}
		}
		return null;
	}
}
