package kd.fi.bcm.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.FyEnum;

/**
 * Dates of a model's periods. A fiscal year member is numbered FYyyyy; a period member carries the
 * month and day it begins (effmonth, effday) and ends (expmonth, expday) in. A model whose fiscal
 * year starts in the previous calendar year (beginyearofmonth PRE) has its dates one calendar year
 * before the year's number.
 */
public class PeriodUtils {

	/**
	 * Case-insensitive, so "fy2021" counts; group 1 is the four-digit year.
	 */
	private static final Pattern FY_NUMBER = Pattern.compile("^FY(\\d{4})$", Pattern.CASE_INSENSITIVE);

	private PeriodUtils() {
	}

	/**
	 * The year and period (member ids) that lie the offsets away from the given ones in the model:
	 * the year (0: the current calendar year's FYyyyy) moved by yearOffset years, then the period (0:
	 * the period of the kind that holds today's month, else the first) moved by periodOffset periods
	 * of the scenario kind's periods (ordinary leaves, in the period dimension's order), crossing
	 * into the years before or after. (0, 0) when a year or period is not there.
	 */
	public static kd.bos.dataentity.Tuple<Long, Long> getPeriodByOffset(Long modelId,
			kd.fi.bcm.common.enums.ScenarioMemberEnum scenarioKind, Long yearId, Long periodId, int yearOffset, int periodOffset) {
		java.util.List<DynamicObject> years = new java.util.ArrayList<>();
		for (DynamicObject y : QueryServiceHelper.query("bcm_fymembertree", "id,number,isleaf",
				new QFilter("model", "=", modelId).toArray(), "number")) {
			// Members not numbered FYyyyy are left out, so offsets count only years, in number
			// order.
			if (FY_NUMBER.matcher(y.getString("number")).matches()) {
				years.add(y);
			}
		}
		java.util.List<DynamicObject> periods = new java.util.ArrayList<>();
		for (DynamicObject p : QueryServiceHelper.query("bcm_periodmembertree", "id,number,isleaf,isadjust,effmonth",
				new QFilter("model", "=", modelId).toArray(), "dseq")) {
			// Only ordinary leaves with the scenario kind's prefix count, so an offset never lands
			// on an adjustment period.
			if (p.getBoolean("isleaf") && !p.getBoolean("isadjust") && p.getString("number").startsWith(scenarioKind.getPeriodPrefix())) {
				periods.add(p);
			}
		}
		kd.bos.dataentity.Tuple<Long, Long> none = new kd.bos.dataentity.Tuple<>(0L, 0L);
		if (years.isEmpty() || periods.isEmpty()) {
			return none;
		}
		int y = -1;
		for (int i = 0; i < years.size(); i++) {
			String number = years.get(i).getString("number");
			// With no year given, the year whose digits are the current calendar year is used; the
			// last match wins.
			if (yearId != null && yearId != 0 ? years.get(i).getLong("id") == yearId
					: number.substring(2).equals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)))) {
				y = i;
			}
		}
		boolean periodGiven = periodId != null && periodId != 0;
		// With no period given, the first period stands unless one begins in today's month.
		int p = periodGiven ? -1 : 0;
		// Calendar months count from 0, effmonth from 1.
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		for (int i = 0; i < periods.size(); i++) {
			if (periodGiven ? periods.get(i).getLong("id") == periodId : periods.get(i).getInt("effmonth") == month) {
				p = i;
			}
		}
		// A given year or period that is not in the lists gives (0, 0).
		if (y < 0 || p < 0) {
			return none;
		}
		y += yearOffset;
		p += periodOffset;
		// Periods carry into years: with 12 periods, index 0 moved by -1 gives -1, so one year
		// back at index 11, the last period of the year before.
		y += Math.floorDiv(p, periods.size());
		p = Math.floorMod(p, periods.size());
		// Only the year can run off its list; floorMod always leaves the period index in range.
		if (y < 0 || y >= years.size()) {
			return none;
		}
		return new kd.bos.dataentity.Tuple<>(years.get(y).getLong("id"), periods.get(p).getLong("id"));
	}

	/**
	 * The first and the last day of the period (a bcm_periodmembertree id) in the fiscal year (a
	 * bcm_fymembertree id) of the model (0 or an unknown model: a year that starts in January);
	 * null when the year is no FYyyyy member or the period has no dates. A period that ends in an
	 * earlier month than it begins ends in the next calendar year.
	 */
	public static Date[] calcStartAndEndDate(long modelId, long yearId, long periodId) {
		DynamicObject fy = QueryServiceHelper.queryOne("bcm_fymembertree", "number",
				new QFilter("id", "=", yearId).toArray());
		DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "effmonth,effday,expmonth,expday",
				new QFilter("id", "=", periodId).toArray());
		if (fy == null || period == null) {
			return null;
		}
		// A null number is matched as "", which fails.
		Matcher m = FY_NUMBER.matcher(fy.getString("number") == null ? "" : fy.getString("number").trim());
		int effMonth = period.getInt("effmonth");
		int expMonth = period.getInt("expmonth");
		if (!m.matches() || effMonth < 1 || expMonth < 1) {
			return null;
		}
		int year = Integer.parseInt(m.group(1));
		if (modelId != 0L) {
			DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "beginyearofmonth",
					new QFilter("id", "=", modelId).toArray());
			// In such a model FY2021 has its dates in 2020.
			if (model != null && FyEnum.PRE.index.equals(model.getString("beginyearofmonth"))) {
				year--;
			}
		}
		// A missing day (0) is the 1st.
		Date start = day(year, effMonth, Math.max(1, period.getInt("effday")));
		// A period from November to February of FY2021 runs from 2021-11-01 to the end of February
		// 2022.
		int endYear = expMonth < effMonth ? year + 1 : year;
		int expDay = period.getInt("expday");
		// Day 0 means the month's last day, 28 or 29 in February.
		Date end = expDay < 1 ? lastDay(endYear, expMonth) : day(endYear, expMonth, expDay);
		return new Date[]{start, end};
	}

	/** The last day of the period in the fiscal year (see calcStartAndEndDate), or null. */
	public static Date getPeriodLastDate(long yearId, long periodId) {
		Date[] dates = calcStartAndEndDate(0L, yearId, periodId);
		return dates == null ? null : dates[1];
	}

	/**
	 * The dates of calcStartAndEndDate(long, long, long) for a year and a period given by their
	 * numbers in the model; null when the model has no such year or period.
	 */
	public static Date[] calcStartAndEndDate(long modelId, String yearNum, String periodNum) {
		DynamicObject fy = QueryServiceHelper.queryOne("bcm_fymembertree", "id",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", yearNum) });
		DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "id",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", periodNum) });
		if (fy == null || period == null) {
			return null;
		}
		return calcStartAndEndDate(modelId, fy.getLong("id"), period.getLong("id"));
	}

	/** A month (M_M01..M_M12), quarter (Q_Q1..Q_Q4) or half-year (HF_HF1, HF_HF2) period number. */
	private static final Pattern STANDARD_PERIOD = Pattern.compile("^(M_M(0[1-9]|1[0-2])|Q_Q[1-4]|HF_HF[12])$");

	/** Whether the number is a standard month, quarter or half-year period (see STANDARD_PERIOD). */
	public static boolean isStandardPeriod(String periodNum) {
		return periodNum != null && STANDARD_PERIOD.matcher(periodNum).matches();
	}

	/** The ordinal of a standard period within its kind: M_M03 gives 3, Q_Q2 2, HF_HF1 1. */
	public static int trans2IntPeriod(String periodNum) {
		if (!isStandardPeriod(periodNum)) {
			throw new IllegalArgumentException("not a standard period: " + periodNum);
		}
		return Integer.parseInt(periodNum.replaceAll("^\\D+", ""));
	}

	/** The kind of a standard period: "M" month, "Q" quarter, "HF" half-year. */
	public static String getPeriodType(String periodNum) {
		if (!isStandardPeriod(periodNum)) {
			throw new IllegalArgumentException("not a standard period: " + periodNum);
		}
		return periodNum.substring(0, periodNum.indexOf('_'));
	}

	/** The day as yyyy-MM-dd. */
	public static String formatDate(Date date) {
		// A new format on each call, as SimpleDateFormat may not be shared between threads.
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/** The day, or the month's last day when the month is shorter (29 February of a common year). */
	private static Date day(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// Clears the time of day too, so the date falls at midnight.
		c.clear();
		// Set to the 1st first, so that getActualMaximum is this month's; a day past the month's
		// end would roll into the next month. day(2021, 2, 29) gives 28 February 2021.
		c.set(year, month - 1, 1);
		c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return c.getTime();
	}

	private static Date lastDay(int year, int month) {
		return day(year, month, 31);
	}

	/**
	 * The number of the fiscal year before the given one (FY2021: FY2020) when the model's year
	 * dimension has it.
	 */
	public static java.util.Optional<String> getLastYear(String modelNum, String yearNum) {
		Matcher m = FY_NUMBER.matcher(yearNum == null ? "" : yearNum.trim());
		if (!m.matches()) {
			return java.util.Optional.empty();
		}
		// FY2000 gives FY1999, which must also exist in the model.
		String last = "FY" + (Integer.parseInt(m.group(1)) - 1);
		boolean exists = QueryServiceHelper.exists("bcm_fymembertree",
				new QFilter("model.number", "=", modelNum).and("number", "=", last).toArray());
		return exists ? java.util.Optional.of(last) : java.util.Optional.empty();
	}

	/**
	 * The number of the period before the given one in the year: the period of the same kind (the
	 * number's prefix before "_", M for months, Q for quarters...) just before it in the period
	 * dimension's order. For the first period of its kind it is the last period of that kind of the
	 * year before (when that year exists): with adjustment periods included (those an adjustment
	 * period's useyear names the year for), the last of them when it comes after the last ordinary
	 * period. Empty when there is none.
	 */
	public static java.util.Optional<String> getLastPeriod(String modelNum, String yearNum, String periodNum,
			boolean isIncludeAdjPeriod) {
		if (periodNum == null) {
			return java.util.Optional.empty();
		}
		// The "_" is kept, so kind "M_" is not matched by a longer prefix that starts with M; a
		// number without "_" matches every period.
		String kind = periodNum.contains("_") ? periodNum.substring(0, periodNum.indexOf('_') + 1) : "";
		java.util.List<DynamicObject> periods = new java.util.ArrayList<>();
		for (DynamicObject p : QueryServiceHelper.query("bcm_periodmembertree", "number,isleaf,isadjust,useyear",
				new QFilter("model.number", "=", modelNum).toArray(), "dseq")) {
			if (p.getBoolean("isleaf") && p.getString("number").startsWith(kind)) {
				periods.add(p);
			}
		}
		String previous = null;
		// Adjustment periods are never taken as the one before, so within the year the period
		// before is an ordinary one.
		for (DynamicObject p : periods) {
			if (p.getString("number").equals(periodNum)) {
				if (previous != null) {
					return java.util.Optional.of(previous);
				}
				// The first of its kind, or a number the model lacks, goes on to the year before.
				break;
			}
			if (!p.getBoolean("isadjust")) {
				previous = p.getString("number");
			}
		}
		java.util.Optional<String> lastYear = getLastYear(modelNum, yearNum);
		if (!lastYear.isPresent()) {
			return java.util.Optional.empty();
		}
		String last = null;
		// The last one in order wins: an adjustment period of the year before that comes after the
		// last ordinary period replaces it.
		for (DynamicObject p : periods) {
			if (!p.getBoolean("isadjust")) {
				last = p.getString("number");
			} else if (isIncludeAdjPeriod && p.getString("useyear") != null && p.getString("useyear").contains(lastYear.get())) {
				last = p.getString("number");
			}
		}
		return java.util.Optional.ofNullable(last);
	}

	/**
	 * Whether the period is the first of its kind (the number's prefix before "_", M for months)
	 * in the year: no ordinary period of that kind comes before it in the period dimension's order.
	 */
	public static boolean isFirstPeriod(String modelNum, String periodNum) {
		if (periodNum == null) {
			return false;
		}
		String kind = periodNum.contains("_") ? periodNum.substring(0, periodNum.indexOf('_') + 1) : "";
		for (DynamicObject p : QueryServiceHelper.query("bcm_periodmembertree", "number,isleaf,isadjust",
				new QFilter("model.number", "=", modelNum).toArray(), "dseq")) {
			String number = p.getString("number");
			// Reaching the period itself before any ordinary period of its kind makes it the
			// first.
			if (number.equals(periodNum)) {
				return true;
			}
			if (p.getBoolean("isleaf") && !p.getBoolean("isadjust") && number.startsWith(kind)) {
				return false;
			}
		}
		// A number the model lacks is not first.
		return false;
	}

	/**
	 * The year and period before the given period: the period of the same kind just before it in
	 * the same year, or else the last one of the year before (see {@link #getLastPeriod}); {null,
	 * null} when there is none.
	 */
	public static String[] getLastPeriodIncludeYear(String modelNum, String yearNum, String periodNum, boolean isIncludeAdjPeriod) {
		java.util.Optional<String> last = getLastPeriod(modelNum, yearNum, periodNum, isIncludeAdjPeriod);
		if (!last.isPresent()) {
			return new String[]{null, null};
		}
		String kind = periodNum.contains("_") ? periodNum.substring(0, periodNum.indexOf('_') + 1) : "";
		boolean sameYear = false;
		for (DynamicObject p : QueryServiceHelper.query("bcm_periodmembertree", "number,isleaf,isadjust",
				new QFilter("model.number", "=", modelNum).toArray(), "dseq")) {
			String number = p.getString("number");
			if (number.equals(periodNum)) {
				break;
			}
			// The period before lies in this year only when it is an ordinary one found before
			// this period; an adjustment period, or one not found here, belongs to the year
			// before.
			if (p.getBoolean("isleaf") && !p.getBoolean("isadjust") && number.startsWith(kind) && number.equals(last.get())) {
				sameYear = true;
			}
		}
		// The year before is null when the model lacks it.
		return new String[]{sameYear ? yearNum : getLastYear(modelNum, yearNum).orElse(null), last.get()};
	}

	/**
	 * The first day of the fiscal year, the first and the last day of the period (a
	 * bcm_periodmembertree id) in the fiscal year FY + {@code yearDigits} of the period's model. The
	 * year begins where the year's first ordinary month period begins.
	 */
	public static org.apache.commons.lang3.tuple.Triple<Date, Date, Date> getPeiodStartEndAndYearStartDate(String yearDigits, long periodId) {
		DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "model", new QFilter("id", "=", periodId).toArray());
		if (period == null) {
			throw new kd.bos.exception.KDBizException(String.format("period %s does not exist", periodId));
		}
		long modelId = period.getLong("model");
		DynamicObject fy = QueryServiceHelper.queryOne("bcm_fymembertree", "id",
				new QFilter("model", "=", modelId).and("number", "=", "FY" + yearDigits).toArray());
		Date[] dates = fy == null ? null : calcStartAndEndDate(modelId, fy.getLong("id"), periodId);
		if (dates == null) {
			throw new kd.bos.exception.KDBizException(String.format("period %s has no dates in year FY%s", periodId, yearDigits));
		}
		Date yearStart = null;
		for (DynamicObject p : QueryServiceHelper.query("bcm_periodmembertree", "id,number,isleaf,isadjust,effmonth",
				new QFilter("model", "=", modelId).toArray(), "dseq")) {
			// Only the first ordinary month period with a begin month is used, then the loop
			// stops.
			if (p.getBoolean("isleaf") && !p.getBoolean("isadjust") && p.getInt("effmonth") > 0 && p.getString("number").startsWith("M_")) {
				Date[] first = calcStartAndEndDate(modelId, fy.getLong("id"), p.getLong("id"));
				yearStart = first == null ? null : first[0];
				break;
			}
		}
		// With no such month, the year starts where the period starts.
		return org.apache.commons.lang3.tuple.Triple.of(yearStart == null ? dates[0] : yearStart, dates[0], dates[1]);
	}
}
