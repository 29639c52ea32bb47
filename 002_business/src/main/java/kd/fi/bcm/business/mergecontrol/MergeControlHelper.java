package kd.fi.bcm.business.mergecontrol;

import com.google.common.collect.HashMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The merge control settings of a model's orgs: which orgs do not take part in their parent's
 * consolidation (bcm_cancelmergeorg: per scenario, year and period, the org's node under the parent
 * it is cancelled for).
 */
public final class MergeControlHelper {

	private MergeControlHelper() {
	}

	/**
	 * The orgs that do not merge into a parent in the scenario, year and period: org number to
	 * (org number, parent number) pairs, one for each parent the org is cancelled for.
	 */
	public static HashMultimap<String, Pair<String, String>> getCancelMergeDataByModel(long modelId, long scenarioId,
			long yearId, long periodId) {
		HashMultimap<String, Pair<String, String>> pairs = HashMultimap.create();
		for (DynamicObject row : QueryServiceHelper.query("bcm_cancelmergeorg", "org.number,org.parent.number",
				new QFBuilder("model", "=", modelId).add("scenario", "=", scenarioId).add("year", "=", yearId)
						.add("period", "=", periodId).toArray())) {
			String org = row.getString("org.number");
			String parent = row.getString("org.parent.number");
			if (org != null && parent != null && !parent.isEmpty()) {
				pairs.put(org, Pair.onePair(org, parent));
			}
		}
		return pairs;
	}
}
