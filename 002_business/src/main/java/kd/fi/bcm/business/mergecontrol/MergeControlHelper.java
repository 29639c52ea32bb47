package kd.fi.bcm.business.mergecontrol;

import com.google.common.collect.HashMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The merge control settings of a model's orgs: which orgs do not take part in their parent's
 * consolidation (bcm_cancelmergeorg: per scenario, year and period, the org's node under the parent
 * it is cancelled for); the version scenarios and the orgs whose version is taken in them.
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
			// Rows with no parent number, such as the top of the tree, are left out. HashMultimap
			// keeps distinct values, so an org cancelled twice for the same parent gives one pair.
			if (org != null && parent != null && !parent.isEmpty()) {
				pairs.put(org, Pair.onePair(org, parent));
			}
		}
		return pairs;
	}

	/**
	 * Whether the scenario is a version scenario: one that quotes the data of another (its
	 * scenequote), until an org's version is taken in it.
	 */
	public static boolean isQuoteScene(long modelId, Long sceneId) {
		DynamicObject scene = QueryServiceHelper.queryOne("bcm_scenemembertree", "scenequote",
				new QFBuilder("model", "=", modelId).add("id", "=", sceneId).toArray());
		// A scenequote of 0 means no quoted scenario. A scenario not found in the model counts as
		// not a version scenario.
		return scene != null && scene.getLong("scenequote") != 0L;
	}

	/** Whether a version of the org's data was taken in the scenario, year and period (bcm_mcstatus). */
	public static boolean isVersionedOrg(long modelId, long sceneId, long yearId, long periodId, Long orgId) {
		kd.fi.bcm.business.allinone.model.McStatus status = kd.fi.bcm.business.allinone.model.McStatus
				.batchGetMcStatus(modelId, java.util.Collections.singleton(orgId), sceneId, yearId, periodId).get(orgId);
		// An org with no status record counts as not versioned.
		return status != null && status.isVersioned();
	}

	/**
	 * Whether the org's data in the scenario, year and period is locked to the quoted scenario: the
	 * scenario is a version scenario and the org's version is not taken yet.
	 */
	public static boolean isQuoteLocked(long modelId, long sceneId, long yearId, long periodId, Long orgId) {
		// The scenario is checked first, so the org's status is queried only in a version
		// scenario.
		return isQuoteScene(modelId, sceneId) && !isVersionedOrg(modelId, sceneId, yearId, periodId, orgId);
	}

	/**
	 * The numbers of the orgs whose version of the data was taken in the scenario, year and period
	 * (bcm_mcstatus).
	 */
	public static java.util.Set<String> getAllVersionedOrgs(long modelId, long sceneId, long yearId, long periodId) {
		java.util.Set<String> numbers = new java.util.HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_mcstatus", "entity.number,versioned",
				new QFBuilder("model", "=", modelId).add("scenario", "=", sceneId).add("year", "=", yearId)
						.add("period", "=", periodId).toArray())) {
			// An org has one record per currency, so it counts when any of its records is
			// versioned. The set holds its number once.
			if (row.getBoolean("versioned")) {
				numbers.add(row.getString("entity.number"));
			}
		}
		return numbers;
	}

	/**
	 * The merge data source set for orgs in the scenario, year and period (bcm_mergesetentity): org
	 * id to its source (a MergeDataSourceEnum index).
	 */
	public static java.util.Map<Long, String> geAllMergeDs(long modelId, long scenarioId, long yearId, long periodId) {
		java.util.Map<Long, String> sources = new java.util.HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_mergesetentity", "org,mergedatasource",
				new QFBuilder("model", "=", modelId).add("scenario", "=", scenarioId).add("year", "=", yearId)
						.add("period", "=", periodId).toArray())) {
			// When an org has more than one row, the last row read wins.
			sources.put(row.getLong("org"), row.getString("mergedatasource"));
		}
		return sources;
	}

	/**
	 * The orgs above the org of the long number ("Entity!G01!E01"), nearest first, the org itself
	 * first when asked for: rows with "id", "number" and "longnumber".
	 */
	public static kd.bos.dataentity.entity.DynamicObjectCollection getOrgParents(long modelId, String longNumber,
			boolean includeSelf) {
		// A null long number gives an empty collection and runs no query.
		String[] numbers = longNumber == null ? new String[0] : longNumber.split("!");
		kd.bos.dataentity.entity.DynamicObjectCollection parents = new kd.bos.dataentity.entity.DynamicObjectCollection();
		// For "Entity!G01!E01" without the org itself, this tries "Entity!G01" and then "Entity".
		// With it, it starts at "Entity!G01!E01". Each level is one query, and a path with no
		// member is skipped.
		for (int end = numbers.length - (includeSelf ? 0 : 1); end > 0; end--) {
			String path = String.join("!", java.util.Arrays.copyOfRange(numbers, 0, end));
			DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,longnumber",
					new QFBuilder("model", "=", modelId).add("longnumber", "=", path).toArray());
			if (org != null) {
				parents.add(org);
			}
		}
		return parents;
	}
}
