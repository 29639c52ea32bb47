package kd.fi.bcm.business.disclosure.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The errors of turning a disclosure dataset into a formula; each name is a message pattern with
 * one %s (the item or the dimension).
 */
public enum FormulaExceptionEnum {

	FORMULA_EXPRESSION_ERROR("“维度组合”中的 %s 格式不正确，应为“维度.成员”。", "FormulaExceptionEnum_0"),
	DIM_NO_DEFAULT_MEMBER("维度 %s 没有默认成员，不能使用$cur。", "FormulaExceptionEnum_1");

	private final String text;
	private final String key;

	FormulaExceptionEnum(String text, String key) {
		this.text = text;
		this.key = key;
	}

	/** The message pattern in the current language. */
	public String getName() {
		// The result is still a pattern, so the caller must fill its single %s, for example with
		// String.format.
		return ResManager.loadKDString(text, key, "fi-bcm-business");
	}
}
