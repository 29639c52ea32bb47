package kd.fi.bcm.spread.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic on calendar days.
 */
public class DateTimeUtils {

	private DateTimeUtils() {
	}

	/** The same time one calendar day earlier; null stays null. */
	public static Date getDayBefore(Date date) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Counts calendar days in the default time zone. Across a daylight-saving change, the
		// wall-clock time is kept, so the gap can be 23 or 25 hours.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar.getTime();
	}

	/** The date written in the pattern (as SimpleDateFormat reads it); null stays null. */
	public static String format(Date date, String pattern) {
		// A new SimpleDateFormat each call, since one instance must not be shared between threads.
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}
}
