package kd.bos.util;

/**
 * Stand-in of the host's string helpers.
 */
public class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static String getEmpty() {
		return "";
	}

	public static String join(Object[] values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			sb.append(i == 0 ? "" : separator).append(values[i]);
		}
		return sb.toString();
	}
}
