package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the host's operation options: named text values that the caller of an operation
 * hands to its plug-ins and validators.
 */
public class OperateOption {

	private final Map<String, String> variables = new LinkedHashMap<>();

	private OperateOption() {
	}

	public static OperateOption create() {
		return new OperateOption();
	}

	/** The value of a named option, or null when the caller did not set it. */
	public String getVariableValue(String name) {
		return variables.get(name);
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	@Override
	public String toString() {
		return variables.toString();
	}
}
