/*
 * Each constant pairs a default message text with a resource key and project in a
 * MultiLangEnumBridge, and getText looks the text up through that bridge. Callers fill its
 * placeholders with String.format.
 */
package kd.fi.bcm.business.mergecontrol;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The messages of the merge-control jobs; a text with %s takes the org number(s).
 */
public enum MergeMessage {

	EMPTY_DATA(new MultiLangEnumBridge("没有需要处理的组织。", "MergeMessage_1", "fi-bcm-business")),
	NOT_SUBMIT(new MultiLangEnumBridge("组织%s的数据未提交，不能归档。", "MergeMessage_2", "fi-bcm-business")),
	HAS_ARCHIVE(new MultiLangEnumBridge("组织%s已归档。", "MergeMessage_3", "fi-bcm-business")),
	SKIP_SUBMIT(new MultiLangEnumBridge("存在未提交的组织，本次不归档任何组织。", "MergeMessage_4", "fi-bcm-business")),
	NOT_ARCHIVE(new MultiLangEnumBridge("组织%s未归档，不能取消归档。", "MergeMessage_5", "fi-bcm-business")),
	ONLY_VERSIONED(new MultiLangEnumBridge("只有版本场景可以进行数据版本化。", "MergeMessage_6", "fi-bcm-business")),
	NO_ORGPERM(new MultiLangEnumBridge("没有组织%s的权限。", "MergeMessage_7", "fi-bcm-business")),
	FLOW_SUBMIT(new MultiLangEnumBridge("已提交", "MergeMessage_8", "fi-bcm-business")),
	FLOW_UNDONE(new MultiLangEnumBridge("未完成", "MergeMessage_9", "fi-bcm-business")),
	FLOW_STARTED(new MultiLangEnumBridge("组织%s的流程已启动。", "MergeMessage_10", "fi-bcm-business")),
	HAS_SUBMIT(new MultiLangEnumBridge("组织%s已提交。", "MergeMessage_11", "fi-bcm-business")),
	NOT_IN_FLOW(new MultiLangEnumBridge("组织%s的流程未在处理中，不能提升。", "MergeMessage_12", "fi-bcm-business")),
	/**
	 * The placeholders are positional. FlowOpService passes the org being submitted first and its
	 * unsubmitted child second, e.g. format(text, "A01", "A0101").
	 */
	SUB_NOT_SUBMIT(new MultiLangEnumBridge("组织%1$s的下级组织%2$s未提交。", "MergeMessage_13", "fi-bcm-business")),
	NOT_SUBMIT_BACK(new MultiLangEnumBridge("组织%s未提交，不能打回。", "MergeMessage_14", "fi-bcm-business")),
	PARENT_SUBMIT(new MultiLangEnumBridge("组织%s的上级组织已提交，不能打回。", "MergeMessage_15", "fi-bcm-business")),
	/**
	 * This one takes the operation code that StageOpTypeEnum did not recognise, not an org number.
	 */
	UNKNOWN_OP(new MultiLangEnumBridge("未知的流程操作%s。", "MergeMessage_16", "fi-bcm-business"));

	private final MultiLangEnumBridge bridge;

	MergeMessage(MultiLangEnumBridge bridge) {
		this.bridge = bridge;
	}

	/**
	 * Each call looks the text up through the bridge again, and nothing is cached here.
	 */
	public String getText() {
		return bridge.loadKDString();
	}
}
