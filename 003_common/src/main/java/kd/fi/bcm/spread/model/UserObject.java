package kd.fi.bcm.spread.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What the code keeps on a spreadsheet cell or sheet besides its value: values by key (the
 * member's id and number, the column's sign...) and the dimension members the cell stands for.
 * Clearing the map (clear) keeps the members; they are cleared on their own.
 */
public class UserObject extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private final List<IDimMember> members = new ArrayList<>();

	/** The members the cell stands for (the list itself: changes go to the cell). */
	public List<IDimMember> getMemberFromUserObject() {
		return members;
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when the entries and the member lists, in order, are equal; a plain map
		// holding the same entries is not equal to a UserObject.
		return super.equals(o) && o instanceof UserObject && members.equals(((UserObject) o).members);
	}

	@Override
	public int hashCode() {
		// Mixes in the members so that objects equal by equals() also hash alike.
		return super.hashCode() * 31 + members.hashCode();
	}
}
