package kd.fi.bcm.common.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;

/**
 * Helpers on data entities: the id a reference field holds, the display of amounts in lists.
 */
public final class DynUtils {

	private DynUtils() {
	}

	/**
	 * The id of the object a reference field (or a path through references, "adjust.entity") holds,
	 * whether the object is loaded (a DynamicObject) or the field holds its id as a query returns
	 * it; 0 when the field is empty.
	 */
	public static Long getBaseId(DynamicObject dy, String key) {
		Object value = dy.get(key);
		if (value instanceof DynamicObject) {
			// A loaded object gives its primary key.
			value = ((DynamicObject) value).getPkValue();
		}
		return LongUtil.toLong(value);
	}

	/**
	 * Shows the amount of a list cell with thousands separators and two decimals (1234.5 as
	 * "1,234.50"); an empty cell and a zero amount are shown blank.
	 */
	public static void formatNumber(PackageDataEvent e) {
		Object value = e.getFormatValue();
		if (value == null || value.toString().trim().isEmpty()) {
			e.setFormatValue(null);
			return;
		}
		// A text that is not a number throws NumberFormatException.
		BigDecimal amount = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
		// A zero of any scale, such as 0.00, shows blank, but 0.001 shows "0.00". Rounding is
		// DecimalFormat's default HALF_EVEN, so 1.005 shows "1.00".
		e.setFormatValue(amount.signum() == 0 ? null : new DecimalFormat("#,##0.00").format(amount));
	}
}
