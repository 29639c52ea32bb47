package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The business change types of an org (the "changetype" of its business change records,
 * "bizchangerds"): how the org entered or left the group at the record's effective date.
 */
public enum OrgBizChangeTypeEnum {

	/**
	 * The old codes "1" to "3" must stay distinct from every current code. Otherwise
	 * getEnumByValue4Rule could return the wrong type.
	 */
	initNewlyAdded("INITADD", "期初新增", "OrgBizChangeTypeEnum_0", "1"),
	newlyAdded("ADD", "本期新增", "OrgBizChangeTypeEnum_1", "2"),
	disposed("DISPOSE", "本期处置", "OrgBizChangeTypeEnum_2", "3");

	private final String value;
	private final String name;
	private final String nameKey;

	/** The code business rules gave the type before the current codes (rules still compare it). */
	private final String oldCode;

	OrgBizChangeTypeEnum(String value, String name, String nameKey, String oldCode) {
		this.value = value;
		this.name = name;
		this.nameKey = nameKey;
		this.oldCode = oldCode;
	}

	public String getOldCode() {
		return oldCode;
	}

	/** The type of a kept code as business rules read it: by the current code or the old one; null when none. */
	public static OrgBizChangeTypeEnum getEnumByValue4Rule(String value) {
		for (OrgBizChangeTypeEnum e : values()) {
			// A null value matches nothing and gives null. Old codes are accepted here, so "2"
			// gives newlyAdded just as "ADD" does.
			if (e.value.equals(value) || e.oldCode.equals(value)) {
				return e;
			}
		}
		return null;
	}

	/** The code kept in a business change record. */
	public String getValue() {
		return value;
	}

	public String getName() {
		return ResManager.loadKDString(name, nameKey, "fi-bcm-common");
	}

	/** The type of a kept code, or null when no type has it. */
	public static OrgBizChangeTypeEnum getEnumByValue(String value) {
		for (OrgBizChangeTypeEnum e : values()) {
			// Only current codes match here. An old code such as "3" gives null; rules take it
			// through getEnumByValue4Rule.
			if (e.value.equals(value)) {
				return e;
			}
		}
		return null;
	}
}
