package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages shown by several forms (searching a tree, moving through the results).
 */
public final class MessageConstant {

	/**
	 * Every message of this class is loaded under this module with its own MessageConstant_n key.
	 */
	private static final String MODULE = "fi-bcm-common";

	private MessageConstant() {
	}

	/** Asked to search without a text. */
	public static String getMEMBER_NOINPUT() {
		// These are methods rather than constants, so each call loads the text again through
		// ResManager.
		return ResManager.loadKDString("请输入名称或编码。", "MessageConstant_0", MODULE);
	}

	/** Nothing was found (or nothing searched yet). */
	public static String getNO_DATA() {
		return ResManager.loadKDString("暂无相关数据。", "MessageConstant_1", MODULE);
	}

	/** Moved back past the first result. */
	public static String getSELECT_FIRST() {
		return ResManager.loadKDString("已经是第一个。", "MessageConstant_2", MODULE);
	}

	/** Moved on past the last result. */
	public static String getSELECT_LAST() {
		return ResManager.loadKDString("已经是最后一个。", "MessageConstant_3", MODULE);
	}
}
