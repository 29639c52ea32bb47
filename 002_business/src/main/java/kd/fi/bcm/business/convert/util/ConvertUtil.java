package kd.fi.bcm.business.convert.util;

/**
 * Conversions of ids as they come from text, options and messages.
 */
public class ConvertUtil {

	private ConvertUtil() {
	}

	/** The id in the text; 0 for a blank text. A text that is no number is an error. */
	public static Long convertStrToLong(String text) {
		if (text == null || text.trim().isEmpty()) {
			return 0L;
		}
		// Surrounding blanks are allowed. Text such as "12a" throws NumberFormatException.
		return Long.parseLong(text.trim());
	}

	/** The id a value holds (a number or its text); 0 for none. */
	public static Long convertObjToLong(Object value) {
		if (value instanceof Number) {
			// Fractions are cut toward zero; for example, 3.9 becomes 3.
			return ((Number) value).longValue();
		}
		return convertStrToLong(value == null ? null : value.toString());
	}
}
