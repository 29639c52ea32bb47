package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The system dimensions of a model, by the number the model's dimension rows carry.
 */
public enum DimTypesEnum {

	/**
	 * Unlike DimEntityNumEnum, there is no Extends constant here.
	 */
	ENTITY("Entity", "组织"),
	ACCOUNT("Account", "科目"),
	PERIOD("Period", "期间"),
	YEAR("Year", "财年"),
	SCENARIO("Scenario", "情景"),
	CURRENCY("Currency", "币种"),
	PROCESS("Process", "过程"),
	AUDITTRIAL("AuditTrail", "审计线索"),
	CHANGETYPE("ChangeType", "变动类型"),
	INTERCOMPANY("InternalCompany", "往来组织"),
	MYCOMPANY("MyCompany", "我方组织"),
	DATASORT("DataSort", "数据分类"),
	MULTIGAAP("MultiGAAP", "多准则");

	private final String number;
	private final String name;

	DimTypesEnum(String number, String name) {
		this.number = number;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		// The resource key uses the position: ENTITY uses DimTypesEnum_0. Reordering the constants
		// changes every key.
		return ResManager.loadKDString(name, "DimTypesEnum_" + ordinal(), "fi-bcm-common");
	}

	/**
	 * The short number the dimension has in a model by default (a model's dimension row may give
	 * another), as rule scripts and formulas write it: E@E01, FY@FY2021, P@M_M01.
	 */
	public String getShortNumber() {
		// The default serves MULTIGAAP. A constant added without its own case would also get "MG".
		switch (this) {
			case ENTITY:
				return "E";
			case ACCOUNT:
				return "A";
			case PERIOD:
				return "P";
			case YEAR:
				return "FY";
			case SCENARIO:
				return "S";
			case CURRENCY:
				return "C";
			case PROCESS:
				return "V";
			case AUDITTRIAL:
				return "AT";
			case CHANGETYPE:
				return "CT";
			case INTERCOMPANY:
				return "I";
			case MYCOMPANY:
				return "MC";
			case DATASORT:
				return "DS";
			default:
				return "MG";
		}
	}

	/**
	 * The number of the model's dimension with the short number (as formulas write it, e.g. "E"),
	 * ignoring case; the short number itself when the model has no such dimension.
	 */
	public static String getDimNumber(String shortNumber, long modelId) {
		// Queries the model's dimensions on every call.
		for (kd.bos.dataentity.entity.DynamicObject dim : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension",
				"number,shortnumber", new kd.bos.orm.query.QFilter("model", "=", modelId).toArray())) {
			// The match ignores case, so "e" finds the dimension with short number "E".
			if (dim.getString("shortnumber").equalsIgnoreCase(shortNumber)) {
				return dim.getString("number");
			}
		}
		// With no match, the input comes back unchanged, so a caller cannot tell a dimension
		// number from an unmatched short number.
		return shortNumber;
	}

	/** The system dimension with the number, null when the number is no system dimension's. */
	public static DimTypesEnum getDimTypesEnumByNumber(String number) {
		// The match is exact and case-sensitive. A user-defined dimension's number gives null.
		for (DimTypesEnum e : values()) {
			if (e.number.equals(number)) {
				return e;
			}
		}
		return null;
	}
}
