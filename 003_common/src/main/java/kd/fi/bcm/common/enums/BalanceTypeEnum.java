package kd.fi.bcm.common.enums;

/**
 * How the debit and credit of an adjustment must balance (its balancetype, by index): not at all,
 * within each group, over the whole adjustment, or within each group for each org.
 */
public enum BalanceTypeEnum {

	/**
	 * The int index is the stored balancetype. The resource keys follow the same digits.
	 */
	UNBALANCE(0, new MultiLangEnumBridge("不平衡", "BalanceTypeEnum_0", "fi-bcm-common")),
	BALANCE(1, new MultiLangEnumBridge("分组平衡", "BalanceTypeEnum_1", "fi-bcm-common")),
	ALL_BALANCE(2, new MultiLangEnumBridge("整体平衡", "BalanceTypeEnum_2", "fi-bcm-common")),
	ORG_BALANCE(3, new MultiLangEnumBridge("分组按组织平衡", "BalanceTypeEnum_3", "fi-bcm-common"));

	private final int index;
	private final MultiLangEnumBridge name;

	BalanceTypeEnum(int index, MultiLangEnumBridge name) {
		this.index = index;
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name.loadKDString();
	}

	/** The type of the index; an unknown index throws. */
	public static BalanceTypeEnum getEnumByIndex(int index) {
		// An unknown index throws. Unlike most lookups here, it never returns null.
		for (BalanceTypeEnum e : values()) {
			if (e.index == index) {
				return e;
			}
		}
		throw new IllegalArgumentException("unknown balance type " + index);
	}
}
