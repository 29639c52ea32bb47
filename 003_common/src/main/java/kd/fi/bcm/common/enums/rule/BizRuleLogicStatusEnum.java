package kd.fi.bcm.common.enums.rule;

/**
 * The state of one logic entry of a visually configured business rule (field isdelete of the
 * entry): a deleted entry stays in the rule but takes no part in its script.
 */
public enum BizRuleLogicStatusEnum {

	/** The entry is deleted. */
	DELETE("1"),
	/** The entry was added since the rule was last submitted. */
	NEW("2");

	/**
	 * Stored as "1" or "2"; compare an entry's isdelete with getStatus().
	 */
	private final String status;

	BizRuleLogicStatusEnum(String status) {
		this.status = status;
	}

	/** The value stored in the entry. */
	public String getStatus() {
		return status;
	}
}
