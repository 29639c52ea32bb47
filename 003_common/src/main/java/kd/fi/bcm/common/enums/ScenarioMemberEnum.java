package kd.fi.bcm.common.enums;

/**
 * The kinds of report a scenario stands for, by the scenario's number: the monthly report (MRpt),
 * whose periods are the months (period numbers starting with "M"), and the year-end report
 * (YDRpt), whose periods are the year periods (numbers starting with "Y"). A period offset steps
 * over the periods of the kind.
 */
public enum ScenarioMemberEnum {

	MRPT("MRpt", "M"),
	YDRPT("YDRpt", "Y");

	private final String number;
	private final String periodPrefix;

	ScenarioMemberEnum(String number, String periodPrefix) {
		this.number = number;
		this.periodPrefix = periodPrefix;
	}

	public String getNumber() {
		return number;
	}

	/** The start of the numbers of the periods the kind of report is made for. */
	public String getPeriodPrefix() {
		return periodPrefix;
	}

	/** The kind whose number the scenario number is (in any case); null when it is none. */
	public static ScenarioMemberEnum getMemberByNumber(String number) {
		for (ScenarioMemberEnum e : values()) {
			// The match ignores case, so "mrpt" gives MRPT. A null number gives null, since
			// equalsIgnoreCase(null) is false.
			if (e.number.equalsIgnoreCase(number)) {
				return e;
			}
		}
		return null;
	}
}
