package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition on a field of an extension data model (see {@link XDMScopeInfo}): the field's name,
 * the condition ("in", "not in", "like", "not like", a comparison such as "&gt;" or "&lt;=", "is
 * null", "is not null") and the values it compares with (none for the null checks).
 */
public class XDMDimensionFilterItem {

	private String name;
	private String condition;
	private List<Object> values;

	public XDMDimensionFilterItem() {
		// Starts with an empty list, so toString and callers see no values rather than null.
		this.values = new ArrayList<>();
	}

	public XDMDimensionFilterItem(String name, String condition, List<Object> values) {
		this.name = name;
		this.condition = condition;
		// Keeps the given list itself, null included: later changes to that list show in this
		// item.
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public List<Object> getValues() {
		return values;
	}

	public void setValues(List<Object> values) {
		this.values = values;
	}

	@Override
	public String toString() {
		// A null list adds nothing: name "F1" with "is null" gives "F1 is null"; an ArrayList of 1
		// and 2 adds " [1, 2]".
		return name + " " + condition + (values == null ? "" : " " + values);
	}
}
