package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in of the host's table value setter: field names and rows of values, to fill many entry
 * rows at once.
 */
public class TableValueSetter {

	private final List<String> fields = new ArrayList<>();
	private final List<Object[]> rows = new ArrayList<>();

	public TableValueSetter(String... fields) {
		Collections.addAll(this.fields, fields);
	}

	public void addField(String field) {
		fields.add(field);
	}

	/** Adds a row: its values in the order of the fields. */
	public void addRow(Object... values) {
		rows.add(values);
	}

	public List<String> getFields() {
		return fields;
	}

	public int getCount() {
		return rows.size();
	}

	public Object getValue(String field, int rowIndex) {
		int i = fields.indexOf(field);
		Object[] row = rows.get(rowIndex);
		return i < 0 || i >= row.length ? null : row[i];
	}
}
