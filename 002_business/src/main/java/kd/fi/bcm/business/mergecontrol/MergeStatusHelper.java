package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The merge statuses of orgs as the merge control's checks read them (bcm_mcstatus, the org's own
 * currency), and the reset of the calculation status of orgs whose data a run is about to change.
 */
public final class MergeStatusHelper {

	private MergeStatusHelper() {
	}

	/** The status of the org in the scenario, year and period; an empty one (nothing begun) when it has none. */
	public static McStatus getMcStatus(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
		List<Long> ids = new ArrayList<>(1);
		ids.add(orgId);
		McStatus status = batchGetMcStatus(modelId, scenarioId, yearId, periodId, ids).get(orgId);
		// An org with no status gets its own record made and saved, so this read can write.
		return status != null ? status
				: MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, yearId, periodId, orgId).getMergeStatus();
	}

	/** The statuses of the orgs that have one in the scenario, year and period, by org id. */
	public static Map<Long, McStatus> batchGetMcStatus(long modelId, long scenarioId, long yearId, long periodId,
			Collection<Long> orgIds) {
		// orgIds must not be null. Duplicates collapse in the set.
		return McStatus.batchGetMcStatus(modelId, new HashSet<>(orgIds), scenarioId, yearId, periodId);
	}

	/**
	 * Marks the calculation of the orgs (all their records) as to be run again ("B"): their data
	 * will change by a run below them.
	 */
	public static void batchUpdateCalcStatus(long modelId, long scenarioId, long yearId, long periodId,
			Collection<Long> orgIds) {
		// Null or empty ids load and save nothing.
		if (orgIds == null || orgIds.isEmpty()) {
			return;
		}
		DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_mcstatus", "id,calculatestatus",
				new QFBuilder("model", "=", modelId).add("scenario", "=", scenarioId).add("year", "=", yearId)
						.add("period", "=", periodId).add("entity", "in", orgIds).toArray());
		for (DynamicObject row : rows) {
			// Every record of each org is marked, in every currency, not only the own one.
			row.set("calculatestatus", McStatus.Calculate.NEEDED);
		}
		// The save is skipped when no record matched.
		if (rows.length > 0) {
			SaveServiceHelper.save(rows);
		}
	}
}
