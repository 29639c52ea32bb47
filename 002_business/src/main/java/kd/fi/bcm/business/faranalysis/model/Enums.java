package kd.fi.bcm.business.faranalysis.model;

/**
 * An item of an enumeration variable: its number (the value chosen).
 */
public class Enums implements java.io.Serializable {

	/**
	 * A fixed serialVersionUID keeps items serialized before a compatible change readable.
	 */
	private static final long serialVersionUID = 1L;

	private String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
