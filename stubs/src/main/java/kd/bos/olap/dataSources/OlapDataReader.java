package kd.bos.olap.dataSources;

import java.util.List;

/**
 * Stand-in of the host's forward-only reader of a select's rows. Each row holds the values of the
 * selected measures first, then the members of the selected dimensions, in the order the select
 * declared them.
 */
public class OlapDataReader {

	private final List<Object[]> rows;
	private final int fieldCount;
	private int position = -1;

	public OlapDataReader(List<Object[]> rows, int fieldCount) {
		this.rows = rows;
		this.fieldCount = fieldCount;
	}

	public int getFieldCount() {
		return fieldCount;
	}

	/** Moves to the next row; false when there is none. */
	public boolean next() {
		if (position < rows.size()) {
			position++;
		}
		return position < rows.size();
	}

	/** Copies the current row into {@code values} (as many fields as fit) and returns how many. */
	public int getValues(Object[] values) {
		if (position < 0 || position >= rows.size()) {
			throw new IllegalStateException("the reader is not on a row");
		}
		Object[] row = rows.get(position);
		int n = Math.min(values.length, row.length);
		System.arraycopy(row, 0, values, 0, n);
		return n;
	}
}
