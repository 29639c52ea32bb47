package kd.fi.bcm.business.innertrade.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A row of an inner-trade table: its id (0: not saved), whether it holds the difference of a
 * seller and its buyers, and its values by field number.
 */
public class IntrRow {

	private final long id;
	private boolean diffRow;
	private final Map<String, Object> data;

	public IntrRow(Map<String, Object> data) {
		this(0L, false, data);
	}

	public IntrRow(long id, Boolean diffRow, Map<String, Object> data) {
		this.id = id;
		// A null diffRow counts as false.
		this.diffRow = Boolean.TRUE.equals(diffRow);
		// A null map becomes an empty one, so getData never returns null; a given map is kept, not
		// copied.
		this.data = data == null ? new HashMap<>() : data;
	}

	public long getId() {
		return id;
	}

	public boolean isDiffRow() {
		return diffRow;
	}

	public void setDiffRow(boolean diffRow) {
		this.diffRow = diffRow;
	}

	/** The values by field number (the map itself). */
	public Map<String, Object> getData() {
		return data;
	}

	@Override
	public String toString() {
		return (diffRow ? "diff " : "") + data;
	}
}
