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
	FLOW_UNDONE(new MultiLangEnumBridge("未完成", "MergeMessage_9", "fi-bcm-business"));

	private final MultiLangEnumBridge bridge;

	MergeMessage(MultiLangEnumBridge bridge) {
		this.bridge = bridge;
	}

	public String getText() {
		return bridge.loadKDString();
	}
}
