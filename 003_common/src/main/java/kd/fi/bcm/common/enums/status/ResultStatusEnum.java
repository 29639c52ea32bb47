package kd.fi.bcm.common.enums.status;

import kd.bos.dataentity.resource.ResManager;

/**
 * The outcome of an operation, as the operation log names it.
 */
public enum ResultStatusEnum {

	SUCCESS("成功"),
	FAIL("失败");

	private final String name;

	ResultStatusEnum(String name) {
		this.name = name;
	}

	public String getName() {
		// The key is ResultStatusEnum_ plus the constant's name, so renaming a constant loses its
		// translation.
		return ResManager.loadKDString(name, "ResultStatusEnum_" + name(), "fi-bcm-common");
	}
}
