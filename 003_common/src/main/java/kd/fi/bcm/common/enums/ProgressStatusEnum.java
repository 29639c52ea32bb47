/*
 * Pairs each progress state with the code a record keeps and a bridge that resolves its display
 * name on every call, so getText follows the current request's language while getCode stays fixed.
 */
package kd.fi.bcm.common.enums;

/**
 * The states of a merge-control progress record (bcm_mergeprogressentity.fstatus): running,
 * done, failed, being stopped and stopped.
 */
public enum ProgressStatusEnum {

	PROCESSING("1", new MultiLangEnumBridge("执行中", "ProgressStatusEnum_1", "fi-bcm-common")),
	SUCCESS("2", new MultiLangEnumBridge("成功", "ProgressStatusEnum_2", "fi-bcm-common")),
	FAIL("3", new MultiLangEnumBridge("失败", "ProgressStatusEnum_3", "fi-bcm-common")),
	TERMING("4", new MultiLangEnumBridge("终止中", "ProgressStatusEnum_4", "fi-bcm-common")),
	TERMINATION("5", new MultiLangEnumBridge("已终止", "ProgressStatusEnum_5", "fi-bcm-common"));

	private final String code;
	private final MultiLangEnumBridge bridge;

	ProgressStatusEnum(String code, MultiLangEnumBridge bridge) {
		this.code = code;
		this.bridge = bridge;
	}

	/**
	 * The value kept in fstatus; each constant has a distinct code, from "1" to "5".
	 */
	public String getCode() {
		return code;
	}

	public String getText() {
		return bridge.loadKDString();
	}
}
