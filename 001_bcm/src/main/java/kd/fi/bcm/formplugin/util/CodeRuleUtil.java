package kd.fi.bcm.formplugin.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * The code rule of the numbers of objects the pages make (analytics solutions and the like): the
 * day (yyyyMMdd) and a running number of the objects of the entity made that day, four digits.
 */
public class CodeRuleUtil {

	private CodeRuleUtil() {
	}

	/**
	 * The number the code rule gives the next object of the entity made today: today's objects are
	 * those whose date field (their making time) falls on today.
	 */
	public static String getCodeRuleNumber(String entityName, String dateField) {
		Calendar day = Calendar.getInstance();
		day.setTime(TimeServiceHelper.now());
		// The start is today's midnight in the default time zone and the end is the next midnight,
		// so the filter covers the whole day as [start, end).
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		Date start = day.getTime();
		day.add(Calendar.DAY_OF_MONTH, 1);
		Date end = day.getTime();
		int made = QueryServiceHelper.query(entityName, "id",
				new QFilter[] { new QFilter(dateField, ">=", start), new QFilter(dateField, "<", end) }).size();
		// Example: with two objects already made today, the day's yyyyMMdd text is followed by
		// "0003". Past 9999, %04d gives five digits.
		return new SimpleDateFormat("yyyyMMdd").format(start) + String.format("%04d", made + 1);
	}
}
