package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's dimension filter of a cube command: a dimension and the member numbers it
 * is restricted to. The value list is the item's own (callers edit it in place). An empty list
 * matches no member.
 */
public class DimensionFilterItem {

	private String name;
	private List<String> values;

	public DimensionFilterItem() {
		this.values = new ArrayList<>();
	}

	public DimensionFilterItem(String name, List<String> values) {
		this.name = name;
		this.values = values == null ? new ArrayList<>() : values;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values == null ? new ArrayList<>() : values;
	}

	public void addAllValues(List<String> values) {
		this.values.addAll(values);
	}

	@Override
	public String toString() {
		return name + values;
	}
}
