package kd.fi.bcm.common.enums.chkcheck;

/**
 * Where a check run comes from (the context property "chksourcetype"): the merge control's
 * check-up.
 */
public enum ChkSourceEnum {
	/**
	 * Unlike the other check enums here, it has no stored code of its own.
	 */
	MERGE
}
