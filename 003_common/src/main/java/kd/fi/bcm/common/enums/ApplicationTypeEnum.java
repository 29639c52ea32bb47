package kd.fi.bcm.common.enums;

/**
 * The applications that own models: the consolidation application (CM) and the report
 * application (RPT). A model's "reporttype" keeps the index of its application; an application is
 * named outside by its number (the "appnumber" an operation is called with).
 */
public enum ApplicationTypeEnum {

	CM("1", "bcm"),
	RPT("2", "rpt");

	private final String index;
	private final String number;

	ApplicationTypeEnum(String index, String number) {
		this.index = index;
		this.number = number;
	}

	/** The code a model keeps in "reporttype". */
	public String getOIndex() {
		return index;
	}

	/** The application of a number (ignoring case), or null when no application has it. */
	public static ApplicationTypeEnum getEnumByNumber(String number) {
		for (ApplicationTypeEnum e : values()) {
			if (e.number.equalsIgnoreCase(number)) {
				return e;
			}
		}
		return null;
	}
}
