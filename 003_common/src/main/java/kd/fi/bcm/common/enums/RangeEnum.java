package kd.fi.bcm.common.enums;

/**
 * The ranges of a member that a setting takes: the member alone, or the member with some of the
 * members below it. The value is what a setting stores; the number is that value as text.
 */
public enum RangeEnum {

	/** The member itself. */
	VALUE_10(10, new MultiLangEnumBridge("仅自己", "RangeEnum_10", "fi-bcm-common")),
	/** The members just below. */
	VALUE_20(20, new MultiLangEnumBridge("直接下级", "RangeEnum_20", "fi-bcm-common")),
	/** Every member below. */
	VALUE_40(40, new MultiLangEnumBridge("所有下级", "RangeEnum_40", "fi-bcm-common")),
	/** The member and every member below. */
	VALUE_50(50, new MultiLangEnumBridge("自己及所有下级", "RangeEnum_50", "fi-bcm-common")),
	/** Every leaf below (the member itself when it is a leaf). */
	VALUE_90(90, new MultiLangEnumBridge("所有明细", "RangeEnum_90", "fi-bcm-common")),
	/** Every member below that is not a leaf. */
	VALUE_110(110, new MultiLangEnumBridge("所有非明细下级", "RangeEnum_110", "fi-bcm-common")),
	/** A parent that is no independent legal person, with every member below (work-paper templates). */
	VALUE_300(300, new MultiLangEnumBridge("非独立法人及所有下级", "RangeEnum_300", "fi-bcm-common")),
	/** A parent that is no independent legal person, alone (work-paper templates). */
	VALUE_310(310, new MultiLangEnumBridge("非独立法人自身", "RangeEnum_310", "fi-bcm-common"));

	private final int value;
	private final MultiLangEnumBridge name;

	/**
	 * The values have gaps (no 30 or 60), so a value cannot be found by index or ordinal.
	 */
	RangeEnum(int value, MultiLangEnumBridge name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	/** The stored value as text. */
	public String getNumber() {
		// VALUE_110 gives "110".
		return String.valueOf(value);
	}

	public String getName() {
		return name.loadKDString();
	}

	/**
	 * The range a formula names: its stored value as text ("50"), its constant's name ("VALUE_50")
	 * or its name in the current language; null when none matches.
	 */
	public static RangeEnum getRangeByNumberOrName(String text) {
		// A null formula text gives null rather than throwing.
		if (text == null) {
			return null;
		}
		String t = text.trim();
		for (RangeEnum r : values()) {
			// Three tests in turn. The trimmed text " 50 " matches by value. "value_50" matches by
			// constant name, ignoring case. The localized name must match exactly, case included.
			// The first constant in declaration order that matches wins.
			if (String.valueOf(r.value).equals(t) || r.name().equalsIgnoreCase(t) || r.getName().equals(t)) {
				return r;
			}
		}
		return null;
	}

	/** The range of a stored value; null when no range has it. */
	public static RangeEnum getRangeByVal(int value) {
		for (RangeEnum r : values()) {
			// A stored value with no constant, such as 30, gives null.
			if (r.value == value) {
				return r;
			}
		}
		return null;
	}
}
