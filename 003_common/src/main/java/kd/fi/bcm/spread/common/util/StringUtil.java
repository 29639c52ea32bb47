package kd.fi.bcm.spread.common.util;

/**
 * Text checks of the spreadsheet model.
 */
public class StringUtil {

	private StringUtil() {
	}

	/** True for null, the empty text and text of blanks only. */
	public static boolean isEmptyString(String s) {
		// Unlike fel StringUtils.isEmpty, a text of blanks counts as empty here.
		return s == null || s.trim().isEmpty();
	}

	/** True when both are null or both hold the same text. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
