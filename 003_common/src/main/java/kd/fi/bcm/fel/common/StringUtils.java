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

	/** Whether the texts are equal (two nulls are). */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** True for null, the empty text and text of blanks only. */
	public static boolean isBlank(String text) {
		// Trim removes every character up to U+0020, control characters included.
		return text == null || text.trim().isEmpty();
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}

	/** The MD5 digest of the text's UTF-8 bytes as 32 lower-case hex digits (short cache keys). */
	public static String stringToMD5(String text) {
		try {
			// The text must not be null; getBytes on null throws.
			byte[] digest = java.security.MessageDigest.getInstance("MD5")
					.digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// b & 0xff gives 0 to 255, so a byte of -1 is written as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
