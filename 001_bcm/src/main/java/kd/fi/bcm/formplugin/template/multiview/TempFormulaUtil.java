package kd.fi.bcm.formplugin.template.multiview;

/**
 * Helpers on the spreadsheets kept with templates and papers.
 */
public final class TempFormulaUtil {

	/** The prefix of a spreadsheet kept packed: "base64" + Base64 of its GZIP-packed JSON. */
	public static final String BASE64_PREFIX = "base64";

	private TempFormulaUtil() {
	}

	/** The Base64 text of a packed spreadsheet without its "base64" prefix (a text without it as it is). */
	public static String dealBase64Str(String spreadStr) {
		// Only a leading prefix is cut: "base64abc" gives "abc", while null and "abc" come back as
		// they are.
		if (spreadStr != null && spreadStr.startsWith(BASE64_PREFIX)) {
			return spreadStr.substring(BASE64_PREFIX.length());
		}
		return spreadStr;
	}
}
