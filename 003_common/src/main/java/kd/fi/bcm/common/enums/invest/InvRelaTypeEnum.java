package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The share-ratio types of an investment relation (bcm_invrelation.invrelatype): the type is the
 * value stored. The preset types come first; the custom types 1 to 20 follow them with the types
 * "6" to "25". Types below "3" (indirect and direct) keep a confirmed ratio whose complement is the
 * minority ratio; the joint types "4" and "5" keep the minority ratio itself.
 */
public enum InvRelaTypeEnum {

	INDirectRelaType("1", new MultiLangEnumBridge("间接持股", "InvRelaTypeEnum_1", "fi-bcm-common")),
	DirectRelaType("2", new MultiLangEnumBridge("直接持股", "InvRelaTypeEnum_2", "fi-bcm-common")),
	MultiRelaType("3", new MultiLangEnumBridge("多重持股", "InvRelaTypeEnum_3", "fi-bcm-common")),
	SameLevelRelaType("4", new MultiLangEnumBridge("本级联合持股", "InvRelaTypeEnum_4", "fi-bcm-common")),
	MinRelaType("5", new MultiLangEnumBridge("跨层联合持股", "InvRelaTypeEnum_5", "fi-bcm-common")),
	/**
	 * CustomRelaType n stores the type n + 5: CustomRelaType1 is "6" and CustomRelaType20 is "25".
	 */
	CustomRelaType1("6", custom(1)),
	CustomRelaType2("7", custom(2)),
	CustomRelaType3("8", custom(3)),
	CustomRelaType4("9", custom(4)),
	CustomRelaType5("10", custom(5)),
	CustomRelaType6("11", custom(6)),
	CustomRelaType7("12", custom(7)),
	CustomRelaType8("13", custom(8)),
	CustomRelaType9("14", custom(9)),
	CustomRelaType10("15", custom(10)),
	CustomRelaType11("16", custom(11)),
	CustomRelaType12("17", custom(12)),
	CustomRelaType13("18", custom(13)),
	CustomRelaType14("19", custom(14)),
	CustomRelaType15("20", custom(15)),
	CustomRelaType16("21", custom(16)),
	CustomRelaType17("22", custom(17)),
	CustomRelaType18("23", custom(18)),
	CustomRelaType19("24", custom(19)),
	CustomRelaType20("25", custom(20));

	/**
	 * Types are text, so "10" sorts before "6"; compare them as numbers wherever order matters.
	 */
	private final String type;
	private final MultiLangEnumBridge name;

	InvRelaTypeEnum(String type, MultiLangEnumBridge name) {
		this.type = type;
		this.name = name;
	}

	private static MultiLangEnumBridge custom(int index) {
		// The key is InvRelaTypeEnum_UD plus the index, for example InvRelaTypeEnum_UD3 for custom
		// type 3.
		return new MultiLangEnumBridge("自定义持股" + index, "InvRelaTypeEnum_UD" + index, "fi-bcm-common");
	}

	/** The value stored for the type. */
	public String getType() {
		return type;
	}

	public String getName() {
		// The name is loaded on each call, so it follows the current language.
		return name.loadKDString();
	}
}
