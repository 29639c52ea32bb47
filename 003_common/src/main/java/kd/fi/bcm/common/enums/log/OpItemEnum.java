/*
 * Names the operations the operation log records, each shown in the current language.
 */
package kd.fi.bcm.common.enums.log;

import kd.bos.dataentity.resource.ResManager;

/**
 * Operations named in the operation log.
 */
public enum OpItemEnum {

	LOOKUP("查看"),
	ADD("新增"),
	BTN_EDIT("修改"),
	DELETE("删除"),
	SAVE("保存"),
	IMPORT("引入"),
	EXPORT("引出"),
	ENABLE("启用"),
	DISABLE("禁用"),
	ARCHIVE("归档"),
	CANCEL_ARCHIVE("取消归档"),
	EXEC_CALCULATE("计算"),
	EXEC_CONVERT("折算"),
	EXEC_CONTRIBUTION("贡献计算"),
	EXEC_COMPLETECHECK("对账确认"),
	EXEC_UNCHECK("取消对账确认");

	private final String name;

	OpItemEnum(String name) {
		this.name = name;
	}

	public String getName() {
		// The resource key comes from the constant's name (BTN_EDIT gives OpItemEnum_BTN_EDIT), so
		// renaming a constant changes its key; the given text is the default.
		return ResManager.loadKDString(name, "OpItemEnum_" + name(), "fi-bcm-common");
	}
}
