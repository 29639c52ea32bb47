package kd.bos.entity.operate.result;

/**
 * Stand-in of the host's message of an operation: its text, its level (an
 * {@link kd.bos.entity.validate.ErrorLevel} name), the data entity it is about and the validator
 * or step that gave it.
 */
public class OperateErrorInfo {

	private String message;
	private String errorLevel;
	private Object pkValue;
	private String entityKey;
	private String title;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getErrorLevel() {
		return errorLevel;
	}

	public void setErrorLevel(String errorLevel) {
		this.errorLevel = errorLevel;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return "[" + errorLevel + "]" + (pkValue == null ? "" : " pk=" + pkValue)
				+ (title == null || title.isEmpty() ? "" : " (" + title + ")") + " " + message;
	}
}
