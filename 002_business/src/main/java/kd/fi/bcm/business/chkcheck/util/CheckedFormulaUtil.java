package kd.fi.bcm.business.chkcheck.util;

import java.util.Locale;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.TimeServiceHelper;

import org.apache.commons.lang.RandomStringUtils;

/**
 * The commands of a formula editor control (a custom control showing a formula whose function
 * calls are tokens {"sign","text"}): add a token, send the text back. The sign of a token is the key
 * under which the page keeps what the token stands for.
 */
public class CheckedFormulaUtil {

	private CheckedFormulaUtil() {
	}

	/** A new sign of the type: the type followed by five random lower-case letters and digits. */
	public static String getComboSign(String type) {
		// The random letters come in both cases and are lower-cased here; "acct" gives something
		// like "acct3kq9z". Nothing checks that the sign is new.
		return type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
	}

	/** The command that adds the token {"sign","text"} at the editor's cursor. */
	public static Object packAddText(String sign, String text) {
		JSONObject data = new JSONObject();
		data.put("operate", "addText");
		// The sign and text go between quotes as they are, so neither may hold a double quote.
		data.put("data", "{\"" + sign + "\",\"" + text + "\"}");
		return data;
	}

	/** The command that asks the editor to send its text back (as the custom event "getText"). */
	public static Object packGetText() {
		JSONObject data = new JSONObject();
		data.put("operate", "getText");
		// The data holds only a time stamp; this command carries no text.
		data.put("data", TimeServiceHelper.getTimeStamp());
		return data;
	}
}
