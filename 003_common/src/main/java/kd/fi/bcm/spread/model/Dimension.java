package kd.fi.bcm.spread.model;

import java.io.Serializable;

/**
 * A dimension of a spreadsheet (a column header's): name, number and short unique code.
 */
public class Dimension implements IDimension, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String number;
	private final String uqCode;

	public Dimension(String name, String number, String uqCode) {
		this.name = name;
		this.number = number;
		this.uqCode = uqCode;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public String getUqCode() {
		return uqCode;
	}

	@Override
	public String toString() {
		// Prints only the number, which is also the prefix DimMember.toString uses.
		return number;
	}
}
