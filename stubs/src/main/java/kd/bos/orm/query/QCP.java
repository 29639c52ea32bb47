package kd.bos.orm.query;

/**
 * Stand-in of the host's filter comparison operators.
 */
public class QCP {

	public static final String equals = "=";
	public static final String not_equals = "!=";
	public static final String in = "in";
	public static final String not_in = "not in";
	public static final String like = "like";

	private QCP() {
	}
}
