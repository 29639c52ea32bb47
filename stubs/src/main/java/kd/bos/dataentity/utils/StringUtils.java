/*
 * Forwards emptiness, blank and join checks to kd.bos.util.StringUtils; comparisons here accept
 * nulls, and two nulls count as equal.
 */
package kd.bos.dataentity.utils;

/**
 * Stand-in of the host's data-entity string helpers.
 */
public class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return kd.bos.util.StringUtils.isEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return kd.bos.util.StringUtils.isNotEmpty(s);
	}

	public static boolean isBlank(String s) {
		return kd.bos.util.StringUtils.isBlank(s);
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean containsIgnoreCase(String s, String part) {
		return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public static String getEmpty() {
		return kd.bos.util.StringUtils.getEmpty();
	}

	public static String join(Object[] values, String separator) {
		return kd.bos.util.StringUtils.join(values, separator);
	}
}
