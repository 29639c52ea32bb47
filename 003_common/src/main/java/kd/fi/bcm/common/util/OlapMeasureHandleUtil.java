package kd.fi.bcm.common.util;

import java.math.BigDecimal;

import kd.bos.exception.KDBizException;

/**
 * Turns a value a script or a form gives into the value a cube cell keeps: numbers become decimals
 * as they are written (0.1 stays 0.1, not its binary expansion), texts that are numbers too, other
 * texts stay texts, a flag becomes 1 or 0 and nothing stays nothing.
 */
public final class OlapMeasureHandleUtil {

	private OlapMeasureHandleUtil() {
	}

	/**
	 * Decimals and null come back as they are.
	 */
	public static Object handleMeasure(Object value) {
		if (value == null || value instanceof BigDecimal) {
			return value;
		}
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			// BigDecimal holds no NaN or infinity, so these are refused here with a message.
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				throw new KDBizException(String.format("%s is no number a cube cell can keep", value));
			}
			// Goes through toString, not doubleValue: a float 0.1f widened to double would give
			// 0.100000001490116...
			return new BigDecimal(value.toString());
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String text = value.toString();
		try {
			// Trimmed only for the test: " 12 " gives 12, while a text that is no number, "" too,
			// comes back unchanged.
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return text;
		}
	}
}
