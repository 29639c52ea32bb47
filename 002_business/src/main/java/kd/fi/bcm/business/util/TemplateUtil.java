package kd.fi.bcm.business.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Template versions. The versions of a template share its group; a template managed by version
 * (isversioned) is in effect from the year and period of each version (effyear, effperiod) until
 * the next version begins.
 */
public class TemplateUtil {

	private TemplateUtil() {
	}

	/**
	 * The template to use for each of the templates in a year and period: for a template managed by
	 * version, the version of its group that began last by then (the first version when none began
	 * yet; a version without a beginning counts as in effect from the start); for any other the
	 * latest version of its group. A template id that has no row maps to itself.
	 */
	public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Set<Long> templateIds) {
		Map<Long, Long> result = new HashMap<>(templateIds.size());
		// Returns before any lookup, so an empty set needs no model.
		if (templateIds.isEmpty()) {
			return result;
		}
		String cube = MemberReader.findModelNumberById(modelId);
		// The target as year * 100 + month, e.g. FY2024 with month 3 gives 202403.
		long target = periodKey(cube, yearId, periodId);
		Map<Long, DynamicObject> given = new HashMap<>();
		for (DynamicObject t : QueryServiceHelper.query("bcm_templateentity", "id,group,isversioned",
				new QFilter[] { new QFilter("id", "in", templateIds) })) {
			given.put(t.getLong("id"), t);
		}
		for (Long id : templateIds) {
			DynamicObject t = given.get(id);
			if (t == null) {
				result.put(id, id);
				continue;
			}
			// One query per template id, ordered by versionnumber; a group is queried again for
			// each of its ids in the set.
			DynamicObjectCollection versions = QueryServiceHelper.query("bcm_templateentity", "id,versionnumber,effyear,effperiod",
					new QFilter[] { new QFilter("group", "=", t.getLong("group")) }, "versionnumber asc");
			long right = id;
			if (!t.getBoolean("isversioned")) {
				// Not versioned: the highest versionnumber wins, whatever its beginning.
				right = versions.isEmpty() ? id : versions.get(versions.size() - 1).getLong("id");
			} else {
				// The first version is the fallback when no version began by the target.
				right = versions.isEmpty() ? id : versions.get(0).getLong("id");
				long best = Long.MIN_VALUE;
				for (DynamicObject v : versions) {
					long begin = periodKey(cube, v.getLong("effyear"), v.getLong("effperiod"));
					// Versions beginning after the target are skipped; >= lets a later
					// versionnumber with the same beginning win. E.g. beginnings 202301 and 202307
					// with target 202305 pick the 202301 version.
					if (begin <= target && begin >= best) {
						best = begin;
						right = v.getLong("id");
					}
				}
			}
			result.put(id, right);
		}
		return result;
	}

	/**
	 * The year and month of a year and period member as one number (FY2024 and a period of month 3
	 * give 202403); 0 when either is not set or not found, so an unset beginning counts as the start.
	 */
	private static long periodKey(String cube, long yearId, long periodId) {
		if (yearId == 0L) {
			return 0L;
		}
		IDNumberTreeNode year = MemberReader.findFyMemberById(cube, yearId);
		if (year == IDNumberTreeNode.NotFoundTreeNode) {
			return 0L;
		}
		// Every non-digit is stripped, so "FY2024" gives 2024; a number with no digits throws
		// NumberFormatException.
		long y = Long.parseLong(year.getNumber().replaceAll("\\D", ""));
		long m = 0L;
		if (periodId != 0L) {
			IDNumberTreeNode period = MemberReader.findPeriodMemberById(cube, periodId);
			Object month = period == IDNumberTreeNode.NotFoundTreeNode ? null : period.getProperty("expmonth");
			// A missing or blank expmonth gives month 0, so FY2024 gives 202400, before every
			// month of that year.
			m = month == null || month.toString().trim().isEmpty() ? 0L : Long.parseLong(month.toString().trim());
		}
		return y * 100 + m;
	}
}
