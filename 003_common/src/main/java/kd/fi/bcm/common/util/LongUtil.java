package kd.fi.bcm.common.util;

/**
 * Conversions of ids to long: an empty or missing value is 0, the id that no row has.
 */
public class LongUtil {

	private LongUtil() {
	}

	public static long toLong(String value) {
		if (value == null || value.trim().isEmpty()) {
			return 0L;
		}
		return Long.parseLong(value.trim());
	}

	/** As a wrapper, for callers that go on with it as an object (toLong(x).longValue()). */
	public static Long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value == null ? 0L : toLong(value.toString());
	}
}
