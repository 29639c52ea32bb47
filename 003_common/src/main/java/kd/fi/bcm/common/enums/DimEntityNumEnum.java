package kd.fi.bcm.common.enums;

/**
 * The member-tree entity of each system dimension, by the dimension's number; the dimensions a
 * model adds itself keep their members in the user-defined member tree.
 */
public enum DimEntityNumEnum {

	ENTITY("Entity", "bcm_entitymembertree"),
	ACCOUNT("Account", "bcm_accountmembertree"),
	PERIOD("Period", "bcm_periodmembertree"),
	YEAR("Year", "bcm_fymembertree"),
	SCENARIO("Scenario", "bcm_scenemembertree"),
	CURRENCY("Currency", "bcm_currencymembertree"),
	PROCESS("Process", "bcm_processmembertree"),
	AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree"),
	CHANGETYPE("ChangeType", "bcm_changetypemembertree"),
	INTERCOMPANY("InternalCompany", "bcm_icmembertree"),
	MYCOMPANY("MyCompany", "bcm_mycompanymembertree"),
	DATASORT("DataSort", "bcm_datasortmembertree"),
	MULTIGAAP("MultiGAAP", "bcm_multigaapmembertree"),
	/** The extension dimension: the fields of the model's extension data models. */
	EXTENDS("Extends", "bcm_structofextend");

	/** The member tree of a dimension that the model adds itself. */
	private static final String USERDEFINED = "bcm_userdefinedmembertree";

	private final String number;
	private final String entityNum;

	DimEntityNumEnum(String number, String entityNum) {
		this.number = number;
		this.entityNum = entityNum;
	}

	public String getNumber() {
		return number;
	}

	public String getEntityNum() {
		return entityNum;
	}

	/** The member-tree entity of the dimension with the number (a user-defined one's when no system dimension has it). */
	/** The number of the system dimension whose members the entity holds, null for another entity. */
	public static String getNumberByEntieyNum(String entityNum) {
		// The match is exact and case-sensitive. An entity of a user-defined dimension also gives
		// null.
		for (DimEntityNumEnum e : values()) {
			if (e.entityNum.equals(entityNum)) {
				return e.number;
			}
		}
		return null;
	}

	/**
	 * The match is exact and case-sensitive. Any number that is no system dimension's goes to the
	 * user-defined tree, including null or "entity" in lower case.
	 */
	public static String getEntieyNumByNumber(String number) {
		for (DimEntityNumEnum e : values()) {
			if (e.number.equals(number)) {
				return e.entityNum;
			}
		}
		// Never null, so callers always get an entity name.
		return USERDEFINED;
	}
}
