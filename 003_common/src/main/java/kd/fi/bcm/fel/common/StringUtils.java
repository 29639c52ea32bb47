package kd.fi.bcm.fel.common;

/**
 * Text checks of the expression engine, shared by the code that reads formulas and user input.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/** True when the text is null or has no characters. */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}
}
