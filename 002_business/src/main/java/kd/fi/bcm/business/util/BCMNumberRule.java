package kd.fi.bcm.business.util;

import java.util.regex.Pattern;

/**
 * The rule of the numbers of the application's own objects (templates, schemes, types...): only
 * half-width letters, digits, dots, hyphens and underscores; no dot, hyphen or underscore first;
 * something between two dots.
 */
public class BCMNumberRule {

	private static final Pattern NUMBER = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]*$");

	private BCMNumberRule() {
	}

	/** Whether the number keeps the rule. */
	public static boolean checkNumber(String number) {
		// The pattern alone allows "a..b"; the contains check rejects it, so there is always
		// something between two dots. Null gives false.
		return number != null && NUMBER.matcher(number).matches() && !number.contains("..");
	}
}
