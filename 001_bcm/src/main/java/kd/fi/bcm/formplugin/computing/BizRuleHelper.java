package kd.fi.bcm.formplugin.computing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.rule.BizRuleLogicStatusEnum;

/**
 * Helpers of the logic entries of a visually configured business rule.
 */
public class BizRuleHelper {

	private BizRuleHelper() {
	}

	/** Whether a logic entry is deleted (its isdelete state is {@link BizRuleLogicStatusEnum#DELETE}). */
	public static boolean isDelete(DynamicObject logic) {
		// The constant comes first, so an empty isdelete reads as not deleted instead of throwing.
		return BizRuleLogicStatusEnum.DELETE.getStatus().equals(logic.getString("isdelete"));
	}
}
