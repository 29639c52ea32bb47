package kd.fi.bcm.common.enums;

/**
 * The applications that own models: the consolidation application (CM) and the report
 * application (RPT), public models (PUB, shown to report admins), the budget applications (EB, BGM,
 * BGMD, BGBD), the financial data applications (FIDM, FAR, whose models are fidm_model) and data
 * integration (DI, on consolidation models). A model's "reporttype" keeps the index of its
 * application; an application is named outside by its number (the "appnumber" an operation is
 * called with, the host's application number).
 */
public enum ApplicationTypeEnum {

	/**
	 * Codes "10" and "11" are two digits; they are compared as whole strings.
	 */
	CM("1", "bcm", "合并报表"),
	RPT("2", "rpt", "个别报表"),
	/**
	 * RPT, PUB and UNRPT share the number "rpt".
	 */
	PUB("3", "rpt", "公有体系"),
	EB("4", "eb", "预算"),
	FIDM("5", "fidm", "财务数据"),
	FAR("6", "far", "财务分析"),
	BGMD("7", "bgmd", "预算模型"),
	BGM("8", "bgm", "预算管理"),
	BGBD("9", "bgbd", "预算编制"),
	DI("10", "di", "数据集成"),
	UNRPT("11", "rpt", "统一报表");

	/** The code a model keeps in "reporttype". */
	public final String index;
	/** The host's number of the application. */
	public final String appnum;
	/** The application's name (also a key part of per-application caches). */
	public final String name;

	ApplicationTypeEnum(String index, String appnum, String name) {
		this.index = index;
		this.appnum = appnum;
		this.name = name;
	}

	public String getAppnum() {
		return appnum;
	}

	/** Whether the application keeps its models as fidm_model (the financial data application). */
	public static boolean isFIDM(ApplicationTypeEnum application) {
		// Null gives false.
		return FIDM == application;
	}

	/** The code a model keeps in "reporttype". */
	public String getOIndex() {
		return index;
	}

	/** The application of a code kept in "reporttype", or null when no application has it. */
	public static ApplicationTypeEnum getEnumByIndex(String index) {
		for (ApplicationTypeEnum e : values()) {
			if (e.index.equals(index)) {
				return e;
			}
		}
		return null;
	}

	/** Whether a "reporttype" code is one of the budget applications' (EB, BGMD, BGBD, BGM). */
	public static boolean isEBOrBGMDOrBGBDOrBGM(String index) {
		// An unknown or null code has no application and gives false.
		ApplicationTypeEnum app = getEnumByIndex(index);
		return app == EB || app == BGMD || app == BGBD || app == BGM;
	}

	/** The application of a number (ignoring case), the consolidation application when none has it. */
	public static ApplicationTypeEnum getApplication(String appNumber) {
		// A null or unknown number falls back to the consolidation application.
		ApplicationTypeEnum app = getEnumByNumber(appNumber);
		return app == null ? CM : app;
	}

	/** The application of a number (ignoring case), or null when no application has it. */
	public static ApplicationTypeEnum getEnumByNumber(String number) {
		// Declaration order decides among shared numbers. "rpt" always gives RPT, never PUB or
		// UNRPT, so reordering the constants changes the result.
		for (ApplicationTypeEnum e : values()) {
			if (e.appnum.equalsIgnoreCase(number)) {
				return e;
			}
		}
		return null;
	}
}
