package kd.fi.bcm.common.enums;

/**
 * Which period a query asks for, relative to the one chosen: the period itself or the one before.
 */
public enum PeriodTypeEnum {

	CURRENT("0"),
	PRE("1");

	private final String index;

	PeriodTypeEnum(String index) {
		this.index = index;
	}

	public String getIndex() {
		return index;
	}
}
