package kd.bos.algo;

import java.util.List;

/**
 * Stand-in of the host's row metadata: the field names of a data set.
 */
public class RowMeta {

	private final List<String> fieldNames;

	public RowMeta(List<String> fieldNames) {
		this.fieldNames = fieldNames;
	}

	public int getFieldCount() {
		return fieldNames.size();
	}

	public String getFieldName(int index) {
		return fieldNames.get(index);
	}

	/** Index of a field, or -1; names compare without case. */
	public int getFieldIndex(String name) {
		for (int i = 0; i < fieldNames.size(); i++) {
			if (fieldNames.get(i).equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}
}
