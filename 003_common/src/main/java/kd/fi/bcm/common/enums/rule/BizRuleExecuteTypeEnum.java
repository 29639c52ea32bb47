package kd.fi.bcm.common.enums.rule;

/**
 * Special ways a batch of business rules is run, for the rules of the investment work papers: only
 * the equity part (the equity extension data models) or only the investment part. A run of no
 * special type (null) runs everything.
 */
public enum BizRuleExecuteTypeEnum {

	/**
	 * Running everything has no constant of its own; it is represented by a null type.
	 */
	EQUITY_ONLY("1"),
	INVEST_ONLY("2");

	private final String value;

	BizRuleExecuteTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
