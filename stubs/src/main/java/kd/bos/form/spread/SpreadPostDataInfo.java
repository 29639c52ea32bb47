package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in of the host's data a spreadsheet control posts with an event: the cell values changed
 * (each a map of row "r", column "c", value "v" and the like) and the rows selected.
 */
public class SpreadPostDataInfo {

	private final List<LinkedHashMap<String, Object>> values;
	private final List<Integer> selRows;

	public SpreadPostDataInfo(List<LinkedHashMap<String, Object>> values, List<Integer> selRows) {
		this.values = values == null ? new ArrayList<>() : values;
		this.selRows = selRows == null ? new ArrayList<>() : selRows;
	}

	public List<LinkedHashMap<String, Object>> getValues() {
		return values;
	}

	public List<Integer> getSelRows() {
		return selRows;
	}
}
