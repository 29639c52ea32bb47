package kd.fi.bcm.business.sql;

import java.util.Iterator;
import java.util.List;

/**
 * Reads the rows of a cube query one after another: next() moves to the next row, getRow() is the
 * current one.
 */
public class MDResultSetReader implements AutoCloseable {

	private Iterator<Row> rows;
	private Row current;

	public MDResultSetReader(List<Row> rows) {
		this.rows = rows.iterator();
	}

	public boolean next() {
		// After close() rows is null, so next() returns false.
		if (rows != null && rows.hasNext()) {
			current = rows.next();
			return true;
		}
		// Clearing current past the end makes getRow() fail instead of repeating the last row.
		current = null;
		return false;
	}

	public Row getRow() {
		// There is no row before the first next(), after the last one, or after close().
		if (current == null) {
			throw new IllegalStateException("no current row");
		}
		return current;
	}

	/** Drops the rows not read. */
	@Override
	public void close() {
		rows = null;
		current = null;
	}
}
