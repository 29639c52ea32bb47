package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the host's select command: the dimensions to return (rows are grouped by them and
 * numeric measures summed over the other dimensions), the measures, the member filters per
 * dimension (a dimension filtered twice keeps the members in both) and at most how many rows
 * ({@code top}, 0 for all). Rows are returned in member order.
 */
public class SelectCommandInfo extends CommandInfo {

	private final List<String> dimensions = new ArrayList<>();
	private final List<String> measures = new ArrayList<>();
	private final Map<String, List<String>> filters = new LinkedHashMap<>();
	private int top;

	public void addDims(String... dims) {
		for (String d : dims) {
			if (!dimensions.contains(d)) {
				dimensions.add(d);
			}
		}
	}

	public void addMeasures(String... names) {
		for (String m : names) {
			if (!measures.contains(m)) {
				measures.add(m);
			}
		}
	}

	public void addFilter(String dimension, String... members) {
		List<String> old = filters.get(dimension);
		List<String> values = new ArrayList<>(Arrays.asList(members));
		if (old != null) {
			values.retainAll(old);
		}
		filters.put(dimension, values);
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getTop() {
		return top;
	}

	public List<String> getDimensions() {
		return dimensions;
	}

	public List<String> getMeasures() {
		return measures;
	}

	public Map<String, List<String>> getFilters() {
		return filters;
	}

	@Override
	public String toString() {
		return "select " + dimensions + " " + measures + " where " + filters + (top > 0 ? " top " + top : "");
	}
}
