package kd.bos.db;

/**
 * Stand-in of the host's column description of a table: the column's name and its data type as
 * the database names it (for example "bigint", "character varying").
 */
public class FieldInfo {

	private final String fieldName;
	private final String dataType;

	public FieldInfo(String fieldName, String dataType) {
		this.fieldName = fieldName;
		this.dataType = dataType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getDataType() {
		return dataType;
	}

	@Override
	public String toString() {
		return fieldName + " " + dataType;
	}
}
