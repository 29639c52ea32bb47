package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

/**
 * Stand-in of the host's error code helper: the system error code, whose message is the given
 * text.
 */
public class ErrorCodeUtils {

	public static final String SYSTEM_ERROR = "bos.systemError";

	private ErrorCodeUtils() {
	}

	public static ErrorCode getSystemErrorCode(String message) {
		return new ErrorCode(SYSTEM_ERROR, message == null ? "" : message.replace("%", "%%"));
	}
}
