package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * How a number field of extension data is converted into another currency (the field's
 * "exchange" setting): not at all (NUM, also the reading of an empty setting), at the period-end
 * rate (DEFAULT) or at the average rate (CUR).
 */
public enum ExtRateTypeEnum {

	NUM("0", "不折算"),
	DEFAULT("1", "期末汇率"),
	CUR("2", "平均汇率");

	public final String index;
	private final String name;

	ExtRateTypeEnum(String index, String name) {
		this.index = index;
		this.name = name;
	}

	public String getName() {
		// The key is built from the ordinal, not the code, e.g. "ExtRateTypeEnum_2" for CUR.
		// Reordering the constants moves their keys.
		return ResManager.loadKDString(name, "ExtRateTypeEnum_" + ordinal(), "fi-bcm-common");
	}

	/** The type of a setting; an empty or unknown one is NUM. */
	public static ExtRateTypeEnum of(String index) {
		for (ExtRateTypeEnum e : values()) {
			// A null setting matches nothing and gives NUM.
			if (e.index.equals(index)) {
				return e;
			}
		}
		return NUM;
	}
}
