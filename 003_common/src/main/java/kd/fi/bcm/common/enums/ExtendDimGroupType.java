package kd.fi.bcm.common.enums;

/**
 * The kinds of groups of extension data models (bcm_extendsgroup.grouptype): common models, and
 * the equity models that the investment work papers extend.
 */
public enum ExtendDimGroupType {

	COMMON("0"),
	EQUITY("1");

	private final String index;

	ExtendDimGroupType(String index) {
		this.index = index;
	}

	/** The value the group type field stores. */
	public String getIndex() {
		return index;
	}

	/** The group type of a stored value, null when none has it. */
	public static ExtendDimGroupType getEnumByIndex(String index) {
		for (ExtendDimGroupType e : values()) {
			// Compared on the constant's code, so a null value gives null rather than throwing.
			// Callers must handle null.
			if (e.index.equals(index)) {
				return e;
			}
		}
		return null;
	}
}
