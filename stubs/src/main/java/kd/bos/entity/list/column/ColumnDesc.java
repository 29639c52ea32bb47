package kd.bos.entity.list.column;

/**
 * Stand-in of the host's description of a list column: its key (the field path it shows).
 */
public class ColumnDesc {

	private final String key;

	public ColumnDesc(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
