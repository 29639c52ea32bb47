package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * The project's error codes with their message patterns ({@code %s} for the arguments an error is
 * raised with). A code the project does not know is its own message.
 */
public final class FiBcmErrorCode {

	private static final String MODULE = "fi-bcm-common";

	private FiBcmErrorCode() {
	}

	/** The error code with the code's message pattern. */
	public static ErrorCode create(String code) {
		return new ErrorCode(code, message(code));
	}

	/**
	 * Only the two codes below have their own patterns; any other code returns itself as the
	 * message.
	 */
	private static String message(String code) {
		switch (code) {
			case "fi.bcm.scriptParamError":
				return ResManager.loadKDString("函数的参数有误，请检查参数的个数与类型。", "FiBcmErrorCode_0", MODULE);
			case "fi.bcm.paramOverLimit":
				// Positional arguments: 1 is the function's name, 2 is the limit. For example,
				// "SUM" and 3 give "SUM函数的参数不能超过3个。".
				return ResManager.loadKDString("%1$s函数的参数不能超过%2$s个。", "FiBcmErrorCode_1", MODULE);
			default:
				return code;
		}
	}
}
