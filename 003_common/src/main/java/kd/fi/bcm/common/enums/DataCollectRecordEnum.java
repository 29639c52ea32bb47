package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The execution states of a data-collection record, as the collection list shows them. The
 * index is a digit character; a filter plan keeps a state as that digit's value (index - '0').
 */
public enum DataCollectRecordEnum {

	/**
	 * The digit's value is index - '0'. SUCCESS gives '2' - '0' = 2.
	 */
	NOTEXCUTE('0', "未执行"),
	EXCUTING('1', "执行中"),
	SUCCESS('2', "执行成功"),
	FAIL('3', "执行失败");

	public final char index;
	private final String value;

	DataCollectRecordEnum(char index, String value) {
		this.index = index;
		this.value = value;
	}

	/** The state's name as shown. */
	public String getValue() {
		// The resource key uses the position, not the index: FAIL gives DataCollectRecordEnum_3.
		// Reordering the constants changes the keys.
		return ResManager.loadKDString(value, "DataCollectRecordEnum_" + ordinal(), "fi-bcm-common");
	}
}
