package kd.fi.bcm.business.mergecontrol;

/**
 * What a merge-control run does, step by step: for each step 1 skips it and 2 runs it (0: the
 * default, run when its data changed).
 */
public class MergeCondition {

	/**
	 * Each field holds 0, 1 or 2. An int field starts at 0, so a step never set runs only when its
	 * data changed.
	 */
	private int mergeCondition;
	private int ecRuleCondition;
	private int pcRuleCondition;
	private int interCheckCondition;
	private int intrElimCondition;
	private int commonPaperElimCondition;
	private int invElimCondition;
	private int checkCondition;

	/** The choice for the consolidation itself (2: forced even when nothing changed). */
	public int getMergeCondition() {
		return mergeCondition;
	}

	public void setMergeCondition(int mergeCondition) {
		this.mergeCondition = mergeCondition;
	}

	/** The choice for the rules of the orgs' own currency. */
	public int getEcRuleCondition() {
		return ecRuleCondition;
	}

	public void setEcRuleCondition(int ecRuleCondition) {
		this.ecRuleCondition = ecRuleCondition;
	}

	/** The choice for the rules of the parent currency. */
	public int getPcRuleCondition() {
		return pcRuleCondition;
	}

	public void setPcRuleCondition(int pcRuleCondition) {
		this.pcRuleCondition = pcRuleCondition;
	}

	/** The choice for the check-up. */
	public int getInterCheckCondition() {
		return interCheckCondition;
	}

	public void setInterCheckCondition(int interCheckCondition) {
		this.interCheckCondition = interCheckCondition;
	}

	/** The choice for the inner-trade elimination. */
	public int getIntrElimCondition() {
		return intrElimCondition;
	}

	public void setIntrElimCondition(int intrElimCondition) {
		this.intrElimCondition = intrElimCondition;
	}

	/** The choice for the common work-paper elimination. */
	public int getCommonPaperElimCondition() {
		return commonPaperElimCondition;
	}

	public void setCommonPaperElimCondition(int commonPaperElimCondition) {
		this.commonPaperElimCondition = commonPaperElimCondition;
	}

	/** The choice for the investment elimination. */
	public int getInvElimCondition() {
		return invElimCondition;
	}

	public void setInvElimCondition(int invElimCondition) {
		this.invElimCondition = invElimCondition;
	}

	/**
	 * Takes the same 0, 1 and 2 as the other steps.
	 */
	public void setCheckCondition(int checkCondition) {
		this.checkCondition = checkCondition;
	}
}
