package kd.fi.bcm.common.enums.dimension;

import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * System dimensions by their number, with the member-tree entity that holds their members.
 */
public enum SysDimensionEnum {

	DataSort("DataSort"),
	MultiGAAP("MultiGAAP"),
	Entity("Entity"),
	Account("Account"),
	Scenario("Scenario"),
	Year("Year"),
	Period("Period"),
	Project("Project"),
	BusinessPartner("BusinessPartner"),
	MultiBook("MultiBook"),
	Currency("Currency"),
	Process("Process"),
	AuditTrail("AuditTrail"),
	ChangeType("ChangeType"),
	InternalCompany("InternalCompany");

	private final String number;

	SysDimensionEnum(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	/** The member-tree entity of the dimension, e.g. bcm_datasortmembertree. */
	/** The dimension with the number, null when none has it. */
	public static SysDimensionEnum getEnumByNumber(String number) {
		// The match is exact and case-sensitive; a null number matches nothing and gives null.
		for (SysDimensionEnum e : values()) {
			if (e.number.equals(number)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The dimension whose own member-tree entity is the one named (bcm_accountmembertree gives
	 * Account); null when none has it, and for the user-defined members' tree, which several share.
	 */
	public static SysDimensionEnum getEnumByTreeNumber(String treeNumber) {
		// The null test comes first because treeNumber.equals below would throw on a null.
		if (treeNumber == null || "bcm_userdefinedmembertree".equals(treeNumber)) {
			return null;
		}
		for (SysDimensionEnum e : values()) {
			if (treeNumber.equals(e.getMemberTreemodel())) {
				return e;
			}
		}
		return null;
	}

	public String getMemberTreemodel() {
		// This is looked up through DimEntityNumEnum on each call and is not held by the constant.
		return DimEntityNumEnum.getEntieyNumByNumber(number);
	}

	/** The short number of the dimension (the one cell references use, as E in E@E01). */
	public String getShortnumber() {
		switch (this) {
			case Entity:
				return "E";
			case Account:
				return "A";
			case Scenario:
				return "S";
			case Year:
				return "FY";
			case Period:
				return "P";
			case Project:
				return "PJ";
			case BusinessPartner:
				return "BP";
			case MultiBook:
				return "MB";
			case DataSort:
				return "DS";
			case Currency:
				return "C";
			case Process:
				return "V";
			case AuditTrail:
				return "AT";
			case ChangeType:
				return "CT";
			case InternalCompany:
				return "I";
			// Only MultiGAAP reaches this default; a new constant added without its own case would
			// also get "MG".
			default:
				return "MG";
		}
	}

	/** The key that names the dimension in a stored member-range setting (its number in lower case). */
	public String getSign() {
		// A fixed locale keeps the key the same whatever the default locale is, for example one
		// with a dotless i.
		return number.toLowerCase(java.util.Locale.ENGLISH);
	}
}
