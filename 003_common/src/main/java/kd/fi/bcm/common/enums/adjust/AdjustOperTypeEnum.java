package kd.fi.bcm.common.enums.adjust;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The operations run on a batch of adjustments, each with the key of the button that starts it
 * (validators tell the operation by that key) and its name (the title of its messages).
 */
public enum AdjustOperTypeEnum {

	/**
	 * The operation key is the button key that validators compare. Renaming a button means
	 * changing it here too, or the validators no longer recognise the operation.
	 */
	COMITOPERATION("btn_submit", new MultiLangEnumBridge("提交", "AdjustOperTypeEnum_0", "fi-bcm-common")),
	RATIFYOPERATION("btn_ratify", new MultiLangEnumBridge("批准", "AdjustOperTypeEnum_1", "fi-bcm-common")),
	AUDITOPERATION("btn_audit", new MultiLangEnumBridge("审核", "AdjustOperTypeEnum_2", "fi-bcm-common")),
	AUTOAUDITOPERATION("btn_autoaudit", new MultiLangEnumBridge("自动审核", "AdjustOperTypeEnum_3", "fi-bcm-common")),
	CANCELCOMITOPERATION("btn_cancel_submit", new MultiLangEnumBridge("取消提交", "AdjustOperTypeEnum_4", "fi-bcm-common")),
	CANCELRATIFYOPERATION("btn_cancel_ratify", new MultiLangEnumBridge("取消批准", "AdjustOperTypeEnum_5", "fi-bcm-common")),
	BACKOPERATION("btn_back", new MultiLangEnumBridge("打回", "AdjustOperTypeEnum_6", "fi-bcm-common")),
	PERIODCONTINUEOPERATION("btn_normal_to_period", new MultiLangEnumBridge("期间延续", "AdjustOperTypeEnum_7", "fi-bcm-common")),
	/**
	 * The text keys are numbered 0 to 8 in declaration order. They are fixed strings, so
	 * reordering the constants does not move them.
	 */
	YEARCONTINUEOPERATION("btn_normal_to_year", new MultiLangEnumBridge("年度延续", "AdjustOperTypeEnum_8", "fi-bcm-common"));

	private final String operation;
	private final MultiLangEnumBridge name;

	AdjustOperTypeEnum(String operation, MultiLangEnumBridge name) {
		this.operation = operation;
		this.name = name;
	}

	/** The key of the operation (its button). */
	public String getOperation() {
		return operation;
	}

	/** The name of the operation in the current language. */
	public String getName() {
		// Resolved on every call, so message titles follow the current request's language.
		return name.loadKDString();
	}
}
