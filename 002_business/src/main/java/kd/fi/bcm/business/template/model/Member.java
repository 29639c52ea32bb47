package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * A member a template's dimension setting names: its id in its dimension's member tree, its number
 * and its name.
 */
public class Member implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final String number;
	private final String name;

	public Member(long id, String number, String name) {
		this.id = id;
		this.number = number;
		this.name = name;
	}

	/** An empty member (id 0): what a layout entry keeps when no member is set. */
	public Member() {
		// A member with id 0 and a null number and name; its toString gives null.
		this(0L, null, null);
	}

	/** The dimension the member belongs to, when the one who made it said so. */
	private Dimension dimension;

	/**
	 * Null unless setDimension was called. The dimension is the only field that is not fixed at
	 * construction.
	 */
	public Dimension getDimension() {
		return dimension;
	}

	public void setDimension(Dimension dimension) {
		this.dimension = dimension;
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Only the number is printed, which is how a layout entry shows its member.
		return number;
	}
}
