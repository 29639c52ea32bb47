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
		// Null or no org numbers return an empty set without a query.
		if (orgNumbers == null || orgNumbers.isEmpty()) {
			return open;
		}
		// statusField is joined into the selected fields as given, so it must name a field of
		// bcm_periodsetting.
		for (DynamicObject setting : QueryServiceHelper.query(ENTITY, "entity.number," + statusField,
				new QFBuilder("model", "=", modelId).add("entity.number", "in", orgNumbers).add("scenario", "=", scenarioId)
						.add("year", "=", yearId).add("period", "=", periodId).toArray())) {
			// Only "1" counts as open; null or any other value is closed.
			if ("1".equals(setting.getString(statusField))) {
				open.add(setting.getString("entity.number"));
			}
		}
		return open;
	}

	/**
	 * Opens (opType "1") or closes (any other opType) the data period ("datastatus") of the orgs (by
	 * number) for the scenario, year and period, as a scheduled period job does: the orgs' settings
	 * are changed, an org without a setting gets one.
	 */
	public static void intelDispatchPeriodManage(Long modelId, java.util.Set<String> orgNumbers, Long scenarioId,
			Long yearId, Long periodId, String opType) {
		// Any opType but "1", null included, closes the period.
		String status = "1".equals(opType) ? "1" : "0";
		java.util.Map<String, DynamicObject> settings = new java.util.HashMap<>();
		for (DynamicObject setting : kd.bos.servicehelper.BusinessDataServiceHelper.load(ENTITY, "id,entity,datastatus",
				new QFBuilder("model", "=", modelId).add("entity.number", "in", orgNumbers).add("scenario", "=", scenarioId)
						.add("year", "=", yearId).add("period", "=", periodId).toArray())) {
			// Settings are keyed by org number. If two settings share a number, the one read later
			// is the one changed.
			settings.put(setting.getDynamicObject("entity").getString("number"), setting);
		}
		java.util.List<DynamicObject> changed = new java.util.ArrayList<>();
		for (String number : orgNumbers) {
			DynamicObject setting = settings.get(number);
			// An org without a setting gets a new one only if its number names a member of the
			// model's org tree. Otherwise the org is skipped.
			if (setting == null) {
				DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id",
						new QFBuilder("model", "=", modelId).add("number", "=", number).toArray());
				if (org == null) {
					continue;
				}
				setting = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(ENTITY);
				setting.set("model", modelId);
				setting.set("entity", org.getLong("id"));
				setting.set("scenario", scenarioId);
				setting.set("year", yearId);
				setting.set("period", periodId);
			}
			// Only datastatus is changed; an existing setting keeps its other statuses.
			setting.set("datastatus", status);
			changed.add(setting);
		}
		// New and changed settings are saved together in one call.
		kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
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
		// A missing setting, or any value but "1", reads as closed.
		return setting != null && "1".equals(setting.getString(statusField));
	}
}
