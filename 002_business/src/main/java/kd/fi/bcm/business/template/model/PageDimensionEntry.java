package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.scheme.Dimension;

/**
 * A page dimension of a template: a dimension the user picks a member of when filling the report,
 * with the members offered, in order.
 */
public class PageDimensionEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The import makes this the scheme package's Dimension, not the one in this package.
	 */
	private final Dimension dimension;
	private final List<Member> members = new ArrayList<>();

	public PageDimensionEntry(Dimension dimension, List<Member> members) {
		this.dimension = dimension;
		// The members are copied, so later changes to the caller's list do not show here. A null
		// list gives no members.
		if (members != null) {
			this.members.addAll(members);
		}
	}

	public Dimension getDimension() {
		return dimension;
	}

	public List<Member> getMembers() {
		// This is the list itself: changes made through it go into the entry.
		return members;
	}
}
