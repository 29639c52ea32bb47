package kd.fi.bcm.common.util;

/**
 * Conversions of ids to long: an empty or missing value is 0, the id that no row has.
 */
public class LongUtil {

	private LongUtil() {
	}

	/** As a wrapper too, so that callers may compare it with another id (toLong(text).equals(id)). */
	public static Long toLong(String value) {
		if (value == null || value.trim().isEmpty()) {
			return 0L;
		}
		// Text that is no whole number throws NumberFormatException.
		return Long.parseLong(value.trim());
	}

	/** As a wrapper, for callers that go on with it as an object (toLong(x).longValue()). */
	public static Long toLong(Object value) {
		if (value instanceof Number) {
			// Fractions are cut off: 3.9 gives 3.
			return ((Number) value).longValue();
		}
		return value == null ? 0L : toLong(value.toString());
	}

	/** Whether the id names a row: not null and not 0. */
	public static boolean isvalidLong(Long value) {
		return value != null && value != 0L;
	}

	/** Whether the value (a number or its text) is an id that names a row: a whole number not 0. */
	public static boolean isvalidLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue() != 0L;
		}
		// "+5", "1.0" and blank text are refused; 19 digits can still lie beyond long, which the
		// parse below catches.
		if (value == null || !value.toString().trim().matches("-?\\d{1,19}")) {
			return false;
		}
		try {
			return Long.parseLong(value.toString().trim()) != 0L;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The ids (numbers or their texts) as longs, in order. */
	public static java.util.List<Long> toLongList(java.util.Collection<?> values) {
		// A null element gives 0; a null collection throws.
		java.util.List<Long> list = new java.util.ArrayList<>(values.size());
		for (Object v : values) {
			list.add(toLong(v));
		}
		return list;
	}
}
