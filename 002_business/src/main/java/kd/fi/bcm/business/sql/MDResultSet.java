package kd.fi.bcm.business.sql;

import java.util.Collections;
import java.util.List;

/**
 * The rows of a cube query, all read.
 */
public class MDResultSet {

	private final List<Row> rows;

	public MDResultSet(List<Row> rows) {
		this.rows = rows;
	}

	/** The number of rows. */
	public int getCount() {
		return rows.size();
	}

	public List<Row> getRows() {
		// This is a read-only view, so changes to the list given to the constructor still show
		// through it.
		return Collections.unmodifiableList(rows);
	}

	/**
	 * The cursor starts before the first row, and next() moves it.
	 */
	private int cursor = -1;

	/** Moves to the next row; false when there is none left. */
	public boolean next() {
		if (cursor + 1 < rows.size()) {
			cursor++;
			return true;
		}
		return false;
	}

	/**
	 * Every row as one entry: the members of its selected dimensions, in order, joined by "|", to
	 * its amount (measure FMONEY).
	 */
	public java.util.Map<String, Object> asMap() {
		java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
		for (Row row : rows) {
			java.util.List<String> members = new java.util.ArrayList<>();
			for (java.util.Map.Entry<String, Object> e : row.asMap().entrySet()) {
				// Every column but FMONEY is taken as a member, in the order row.asMap() gives.
				if (!SQLBuilder.MONEY.equals(e.getKey())) {
					members.add(String.valueOf(e.getValue()));
				}
			}
			// Rows with the same members keep only the later amount, and nothing is summed.
			map.put(String.join("|", members), row.get(SQLBuilder.MONEY));
		}
		return map;
	}
}
