package kd.fi.bcm.business.faranalysis.model;

/**
 * A member chosen for a parameter of an analysis: its id, number and name.
 */
public class MemberData implements java.io.Serializable {

	/**
	 * A fixed serialVersionUID keeps members serialized before a compatible change readable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The id is kept as text.
	 */
	private String id;
	private String number;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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
