package kd.fi.bcm.common.util;

import java.math.BigDecimal;

/**
 * Checks on numbers kept as text.
 */
public final class NumberUtils {

	private NumberUtils() {
	}

	/** Whether the text is a decimal number ("12", "-0.50", "1e3"); false for null, blank or other text. */
	public static boolean isNumber(String text) {
		if (text == null || text.trim().isEmpty()) {
			return false;
		}
		try {
			// Exponents count ("1e3"); "1,000", "NaN" and "0x10" do not.
			new BigDecimal(text.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
