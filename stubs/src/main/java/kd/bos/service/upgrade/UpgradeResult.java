package kd.bos.service.upgrade;

/**
 * Stand-in of the host's result of an upgrade step: success, the level a failure is reported at
 * ("error", "warning") and the error text.
 */
public class UpgradeResult {

	private boolean success;
	private String el = "error";
	private String errorInfo;
	private String log;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getEl() {
		return el;
	}

	public void setEl(String el) {
		this.el = el;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	@Override
	public String toString() {
		return "UpgradeResult[success=" + success + ", el=" + el + (errorInfo == null ? "" : ", error=" + errorInfo) + "]";
	}
}
