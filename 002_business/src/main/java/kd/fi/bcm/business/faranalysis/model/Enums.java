package kd.fi.bcm.business.faranalysis.model;

/**
 * An item of an enumeration variable: its number (the value chosen) and name.
 */
public class Enums implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String number;
	private String name;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
