package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The kinds of objects whose permission class assignment is logged (the log's object text).
 */
public enum DataPermLogMultiLangEnum {

	/**
	 * The keys end in fixed _0 and _1 rather than ordinal(), so reordering the constants keeps
	 * each one's text.
	 */
	PermCLASS_RPT_ADJUST(new MultiLangEnumBridge("调整分录", "DataPermLogMultiLangEnum_0", "fi-bcm-common")),
	DistributeObject_ADJUST_COMMON_TEMPLATE(new MultiLangEnumBridge("通用分录模板", "DataPermLogMultiLangEnum_1", "fi-bcm-common"));

	private final MultiLangEnumBridge name;

	DataPermLogMultiLangEnum(MultiLangEnumBridge name) {
		this.name = name;
	}

	/** The kind's name in the current language. */
	public String getName() {
		return name.loadKDString();
	}
}
