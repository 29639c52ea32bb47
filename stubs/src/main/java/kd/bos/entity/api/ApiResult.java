/*
 * Holds a web call's outcome: success sets error code "0" and data; fail sets "1" and a message,
 * unless a code is given.
 */
package kd.bos.entity.api;

/**
 * Stand-in of the host's result of a web API: success, an error code and message, and the data.
 */
public class ApiResult {

	private boolean success;
	private String errorCode;
	private String message;
	private Object data;

	public static ApiResult success(Object data) {
		ApiResult r = new ApiResult();
		r.success = true;
		r.errorCode = "0";
		r.data = data;
		return r;
	}

	public static ApiResult fail(String message) {
		ApiResult r = new ApiResult();
		r.success = false;
		r.errorCode = "1";
		r.message = message;
		return r;
	}

	public static ApiResult fail(String message, String errorCode) {
		ApiResult r = fail(message);
		r.errorCode = errorCode;
		return r;
	}

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
