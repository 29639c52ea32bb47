package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cell of a spreadsheet model: its place, its value and the objects the code keeps on it (user
 * objects, by key: which entity a column's cells hold, say).
 */
public class Cell implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int row;
	private final int col;
	private Object value;
	private final Map<String, Object> userObject = new LinkedHashMap<>();

	public Cell(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setUserObject(String key, Object value) {
		userObject.put(key, value);
	}

	public Object getUserObject(String key) {
		return userObject.get(key);
	}

	@Override
	public String toString() {
		return "(" + row + "," + col + ")=" + value + (userObject.isEmpty() ? "" : " " + userObject);
	}
}
