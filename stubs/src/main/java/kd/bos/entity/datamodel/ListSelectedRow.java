package kd.bos.entity.datamodel;

/**
 * Stand-in of the host's row of a list: its primary key, its row key (the row's index in the
 * list), its number and name.
 */
public class ListSelectedRow {

	private final Object primaryKeyValue;
	private final int rowKey;
	private final String number;
	private final String name;

	public ListSelectedRow(Object primaryKeyValue, int rowKey, String number, String name) {
		this.primaryKeyValue = primaryKeyValue;
		this.rowKey = rowKey;
		this.number = number;
		this.name = name;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public int getRowKey() {
		return rowKey;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return rowKey + ": " + primaryKeyValue + (number == null ? "" : " " + number) + (name == null ? "" : " " + name);
	}
}
