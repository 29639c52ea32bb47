package kd.fi.bcm.business.period;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The period settings of a model's orgs (bcm_periodsetting): per org, scenario, year and period
 * whether a kind of work is open, each kind a status field ("datastatus": entering and changing
 * data) that holds "1" while it is open.
 */
public final class PeriodSettingHelper {

	private static final String ENTITY = "bcm_periodsetting";

	private PeriodSettingHelper() {
	}

	/**
	 * The orgs (of the numbers) whose period setting for the scenario, year and period has the
	 * status field open ("1").
	 */
	public static java.util.Set<String> batchSelectPeriodStatusOpen(long modelId, java.util.Set<String> orgNumbers,
			Long scenarioId, Long yearId, Long periodId, String statusField) {
		java.util.Set<String> open = new java.util.HashSet<>();
		if (orgNumbers == null || orgNumbers.isEmpty()) {
			return open;
		}
		for (DynamicObject setting : QueryServiceHelper.query(ENTITY, "entity.number," + statusField,
				new QFBuilder("model", "=", modelId).add("entity.number", "in", orgNumbers).add("scenario", "=", scenarioId)
						.add("year", "=", yearId).add("period", "=", periodId).toArray())) {
			if ("1".equals(setting.getString(statusField))) {
				open.add(setting.getString("entity.number"));
			}
		}
		return open;
	}

	/**
	 * Whether the status field of the org's (by number) period setting for the scenario, year and
	 * period is open; a period without a setting is not open.
	 */
	public static boolean checkPeriodStatus(long modelId, String orgNumber, long scenarioId, long yearId, long periodId,
			String statusField) {
		DynamicObject setting = QueryServiceHelper.queryOne(ENTITY, statusField,
				new QFBuilder("model", "=", modelId).add("entity.number", "=", orgNumber).add("scenario", "=", scenarioId)
						.add("year", "=", yearId).add("period", "=", periodId).toArray());
		return setting != null && "1".equals(setting.getString(statusField));
	}
}
