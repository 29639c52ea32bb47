package kd.fi.bcm.common.util;

import java.math.BigDecimal;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Helpers of the investment (shareholding) functions: ratio values as entered and the change marks
 * of a model's relations.
 */
public class InvestUtils {

	/** The entity that marks the scenario, year and period whose investment relations changed. */
	private static final String INV_CHANGE_STATUS = "bcm_invchangestatus";

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	private InvestUtils() {
	}

	/**
	 * A value as a decimal: a number as it is, a text (blanks and thousands separators left out, a
	 * trailing % allowed) as the number it writes; null for null, an empty text or a text that is no
	 * number.
	 */
	public static BigDecimal convertToBigDecimal(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
			// Whole-number types go through long and so stay exact.
			return BigDecimal.valueOf(((Number) value).longValue());
		}
		if (value instanceof Number) {
			// Other numbers go through their text, so a double 0.1 gives 0.1, not its binary
			// expansion.
			return new BigDecimal(value.toString());
		}
		String text = value.toString().trim().replace(",", "");
		// The % only marks the number and does not divide it: "50%" gives 50, and "1,234.5" gives
		// 1234.5.
		if (text.endsWith("%")) {
			text = text.substring(0, text.length() - 1).trim();
		}
		if (text.isEmpty()) {
			return null;
		}
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** True when the ratio lies in 0 to 100 (both included), or when no ratio is given (null). */
	public static boolean isPercentNum(BigDecimal ratio) {
		// compareTo ignores scale, so 100.00 counts as 100; 0 is in, while -0.01 and 100.01 are
		// out.
		return ratio == null || (ratio.signum() >= 0 && ratio.compareTo(HUNDRED) <= 0);
	}

	/**
	 * Drops the marks that the investment relations of the model changed in the scenario, year and
	 * period, after the relations were imported anew.
	 */
	public static void deleteInvChangeStatus(Long modelId, long scenarioId, long yearId, long periodId) {
		// All four filters must hold, so marks of other scenarios, years or periods stay.
		DeleteServiceHelper.delete(INV_CHANGE_STATUS, new QFilter[]{new QFilter("model", "=", modelId),
				new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId),
				new QFilter("period", "=", periodId)});
	}
}
