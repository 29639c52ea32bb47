package kd.fi.bcm.business.convert.convertor;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Where a rule takes effect: its effective rows (effective year and period, how far the year and
 * the period reach). A row's year scope is "1" the effective year only, "2" that year and the years
 * after, "3" every year; its apply type is "1" the effective period only, "2" that period and the
 * periods after it (every period of the later years), "3" every period. A rule without effective
 * rows takes effect everywhere.
 */
public final class ConvertDifferenceHandle {

	private ConvertDifferenceHandle() {
	}

	/**
	 * Whether one of the effective rows covers the year and period; yearIds are the model's years in
	 * their order (what "the years after" are read from).
	 */
	public static boolean isApply(Long yearId, Long periodId, List<DynamicObject> effectives, List<Long> yearIds) {
		if (effectives == null || effectives.isEmpty()) {
			return true;
		}
		for (DynamicObject effective : effectives) {
			long effYear = DynUtils.getBaseId(effective, "effectiveyear");
			long effPeriod = DynUtils.getBaseId(effective, "effectiveperiod");
			String yearScope = effective.getString("yearscope");
			String applyType = effective.getString("applytype");
			// This is the sign of the difference between the two years' positions in yearIds. For
			// example, with yearIds [a, b, c], year c against effective year a gives 1. A year not
			// in the list has position -1.
			int yearOrder = Long.compare(yearIds.indexOf(yearId), yearIds.indexOf(effYear));
			boolean yearIn;
			// An effective year of 0 means no year is set, so every year counts.
			if ("3".equals(yearScope) || effYear == 0L) {
				yearIn = true;
			} else if ("2".equals(yearScope)) {
				// Both years must be in the list; otherwise a position of -1 would compare as
				// earlier.
				yearIn = yearIds.contains(yearId) && yearIds.contains(effYear) && yearOrder >= 0;
			} else {
				yearIn = yearId != null && yearId == effYear;
			}
			if (!yearIn) {
				continue;
			}
			boolean periodIn;
			if ("3".equals(applyType) || effPeriod == 0L) {
				periodIn = true;
			} else if ("2".equals(applyType)) {
				// In a year after the effective one, every period counts. Otherwise the period's
				// dseq must be at least the effective period's dseq.
				periodIn = (effYear != 0L && yearOrder > 0) || periodSeq(periodId) >= periodSeq(effPeriod);
			} else {
				periodIn = periodId != null && periodId == effPeriod;
			}
			// The rows are alternatives: the first row covering both year and period decides.
			if (periodIn) {
				return true;
			}
		}
		return false;
	}

	private static int periodSeq(Long periodId) {
		DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "dseq",
				new QFilter("id", "=", periodId).toArray());
		// A period that is not found gets -1, so it comes before every period that is found. Two
		// periods that are both not found compare as equal.
		return period == null ? -1 : period.getInt("dseq");
	}
}
