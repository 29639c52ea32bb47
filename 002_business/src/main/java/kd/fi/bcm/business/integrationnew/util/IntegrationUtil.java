package kd.fi.bcm.business.integrationnew.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of scheduled integration.
 */
public class IntegrationUtil {

	private static final Pattern DIGITS = Pattern.compile("(\\d+)$");

	private IntegrationUtil() {
	}

	/**
	 * Keeps in the list only the schemes of the model that run in the scenario (a scheme scene row of
	 * the model names the scheme and the scenario) and are valid on the last day of the year and
	 * period (effective on or before it, not expired before it).
	 */
	public static void filterSchemeByScenarioAndDate(long modelId, String scenarioNum, String periodNum, String yearNum,
			List<Long> schemeIds) {
		if (schemeIds.isEmpty()) {
			return;
		}
		Set<Long> inScene = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_schemescene", "entryentity.scheme.id",
				new QFilter("model", "=", modelId).and("entryentity.scenario.number", "=", scenarioNum)
						.and("entryentity.scheme", "in", schemeIds).toArray())) {
			inScene.add(row.getLong("entryentity.scheme.id"));
		}
		Date end = periodEnd(yearNum, periodNum);
		Set<Long> valid = new HashSet<>();
		for (DynamicObject scheme : QueryServiceHelper.query("bcm_isscheme", "id,effectivedate,expiringdate",
				new QFilter("id", "in", schemeIds).toArray())) {
			Date effective = scheme.getDate("effectivedate");
			Date expiring = scheme.getDate("expiringdate");
			if ((effective == null || !effective.after(end)) && (expiring == null || !expiring.before(end))) {
				valid.add(scheme.getLong("id"));
			}
		}
		schemeIds.removeIf(id -> !inScene.contains(id) || !valid.contains(id));
	}

	/**
	 * The last day of a period: a year "FYyyyy" and a month "M_Mnn", quarter "Q_Qn" or half year
	 * "H_Hn"; any other period is the year's last day.
	 */
	static Date periodEnd(String yearNum, String periodNum) {
		Matcher y = DIGITS.matcher(yearNum == null ? "" : yearNum);
		int year = y.find() ? Integer.parseInt(y.group(1)) : Calendar.getInstance().get(Calendar.YEAR);
		Matcher p = DIGITS.matcher(periodNum == null ? "" : periodNum);
		int n = p.find() ? Integer.parseInt(p.group(1)) : 12;
		int month = 12;
		if (periodNum != null && periodNum.startsWith("M_M")) {
			month = n;
		} else if (periodNum != null && periodNum.startsWith("Q_Q")) {
			month = n * 3;
		} else if (periodNum != null && periodNum.startsWith("H_H")) {
			month = n * 6;
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, Math.min(Math.max(month, 1), 12) - 1, 1);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return c.getTime();
	}
}
