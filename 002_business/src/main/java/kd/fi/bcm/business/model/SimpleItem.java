package kd.fi.bcm.business.model;

/**
 * A member (or any object) named by its id and number.
 */
public class SimpleItem implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The public field may be null; getId maps null to 0.
	 */
	public final Long id;
	public final String number;

	private SimpleItem(Object id, String number) {
		// Any id form LongUtil accepts is stored as a Long. A null id stays null.
		this.id = id == null ? null : kd.fi.bcm.common.util.LongUtil.toLong(id);
		this.number = number;
	}

	public static SimpleItem newOne(Object id, String number) {
		return new SimpleItem(id, number);
	}

	/** The id as a number (0 when it is none). */
	public Long getId() {
		return id == null ? 0L : id;
	}

	public String getNumber() {
		return number;
	}

	@Override
	public String toString() {
		return number;
	}
}
