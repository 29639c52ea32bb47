package kd.fi.bcm.common.enums;

/**
 * The kinds of merge-control tasks a progress record (bcm_mergeprogressentity.tasktype) is kept
 * for: its code and its name in the operation log.
 */
public enum MergeTaskTypeEnum {

	/**
	 * Each key's suffix equals the code, e.g. "MergeTaskTypeEnum_3" for Convert "3"; keep them
	 * paired when adding a task type.
	 */
	OneKeyMerge("1", new MultiLangEnumBridge("智能合并", "MergeTaskTypeEnum_1", "fi-bcm-common")),
	Calculate("2", new MultiLangEnumBridge("计算", "MergeTaskTypeEnum_2", "fi-bcm-common")),
	Convert("3", new MultiLangEnumBridge("折算", "MergeTaskTypeEnum_3", "fi-bcm-common")),
	Contribution("4", new MultiLangEnumBridge("贡献计算", "MergeTaskTypeEnum_4", "fi-bcm-common")),
	CheckUp("5", new MultiLangEnumBridge("对账检查", "MergeTaskTypeEnum_5", "fi-bcm-common"));

	private final String code;
	private final MultiLangEnumBridge bridge;

	MergeTaskTypeEnum(String code, MultiLangEnumBridge bridge) {
		this.code = code;
		this.bridge = bridge;
	}

	public String getCode() {
		return code;
	}

	public String getText() {
		// Resolved on every call, so the log name follows the language of the current request.
		return bridge.loadKDString();
	}
}
