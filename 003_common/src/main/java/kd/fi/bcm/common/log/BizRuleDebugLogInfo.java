package kd.fi.bcm.common.log;

import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;

/**
 * One line a business rule wrote with its script's debug or log function.
 */
public class BizRuleDebugLogInfo {

	/**
	 * Both fields are fixed at construction; a null level prints as "null" in toString.
	 */
	private final BizRuleDebugLogInfoEnum level;
	private final String info;

	public BizRuleDebugLogInfo(BizRuleDebugLogInfoEnum level, String info) {
		this.level = level;
		this.info = info;
	}

	public BizRuleDebugLogInfoEnum getLevel() {
		return level;
	}

	public String getInfo() {
		return info;
	}

	@Override
	public String toString() {
		return level + ": " + info;
	}
}
