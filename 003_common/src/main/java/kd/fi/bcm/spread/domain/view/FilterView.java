package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The view a spreadsheet is filtered by: the member (number) fixed for each page dimension (by
 * its number), which the sheet's cells do not name themselves.
 */
public class FilterView implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the order members were first set, which toString follows. Setting a dimension again
	 * replaces its member and keeps its place.
	 */
	private final Map<String, String> members = new LinkedHashMap<>();

	public void setMember(String dimNumber, String memberNumber) {
		members.put(dimNumber, memberNumber);
	}

	/** The member of the dimension, or null when the view does not fix one. */
	public String getMember(String dimNumber) {
		return members.get(dimNumber);
	}

	@Override
	public String toString() {
		return members.toString();
	}
}
