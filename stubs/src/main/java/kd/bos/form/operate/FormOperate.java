package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the host's form operation: an operation that a form runs (the source of
 * beforeDoOperation and afterDoOperation), with its key and the parameters it passes on.
 */
public class FormOperate {

	private final String operateKey;
	private final Map<String, Object> parameter = new LinkedHashMap<>();

	public FormOperate(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public Map<String, Object> getParameter() {
		return parameter;
	}
}
