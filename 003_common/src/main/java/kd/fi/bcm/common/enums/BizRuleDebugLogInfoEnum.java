package kd.fi.bcm.common.enums;

/**
 * The kinds of lines a business rule writes: debug lines (only for the author while debugging)
 * and log lines (kept in the run's log).
 */
public enum BizRuleDebugLogInfoEnum {

	/**
	 * Has no code of its own; only its constant names and order tell the two apart.
	 */
	DEBUG,
	LOG
}
