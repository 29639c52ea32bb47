package kd.fi.bcm.common.enums;

/**
 * Whether a business rule's script is the one last submitted (field runstatus of the rule).
 */
public enum BizRuleRunStatusEnum {

	/** The rule is submitted: the script that runs is the one saved. */
	COMMITED(1),
	/** The rule was changed after it was submitted. */
	MODIFIED(2);

	private final int index;

	/**
	 * The stored values are 1 and 2; no constant has 0.
	 */
	BizRuleRunStatusEnum(int index) {
		this.index = index;
	}

	/** The value stored in the rule. */
	public int getIndex() {
		return index;
	}
}
