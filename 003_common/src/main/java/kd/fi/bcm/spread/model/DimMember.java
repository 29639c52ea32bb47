package kd.fi.bcm.spread.model;

import java.io.Serializable;

/**
 * A member of a dimension held by a spreadsheet cell: name, number, short number (may be null),
 * its dimension and the id (set once the member is resolved).
 */
public class DimMember implements IDimMember, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String number;
	private final String shortNumber;
	private final IDimension dimension;
	/**
	 * 0 until setId is called; the id is the only field that changes once the member is made.
	 */
	private long id;

	public DimMember(String name, String number, String shortNumber, IDimension dimension) {
		this.name = name;
		this.number = number;
		this.shortNumber = shortNumber;
		this.dimension = dimension;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getNumber() {
		return number;
	}

	/**
	 * Not part of IDimMember, so reading it needs this class.
	 */
	public String getShortNumber() {
		return shortNumber;
	}

	@Override
	public IDimension getDimension() {
		return dimension;
	}

	@Override
	public String toString() {
		// Prints the bare number when there is no dimension, otherwise dimension number, ':',
		// member number.
		return (dimension == null ? "" : dimension.getNumber() + ":") + number;
	}
}
