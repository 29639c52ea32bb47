package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The data versions of orgs in version scenarios (a scenario that quotes another: an org reads the
 * quoted scenario's data until its own version is taken): which orgs have one (cached per
 * scenario, year and period under {@link #packKey}; a change invalidates it) and their merge-control
 * records.
 */
public class MergeEntityService {

	private static final MergeEntityService INSTANCE = new MergeEntityService();

	public static MergeEntityService getInstance() {
		return INSTANCE;
	}

	private MergeEntityService() {
	}

	/** Whether the scenario is a version scenario (it quotes another). */
	public boolean isQuoteScene(long modelId, long scenarioId) {
		return MergeControlHelper.isQuoteScene(modelId, scenarioId);
	}

	/** The key the versioned orgs of the scenario, year and period are cached under. */
	public String packKey(long modelId, long scenarioId, long yearId, long periodId) {
		// Model 1, scenario 2, year 3 and period 4 give "mc_versioned_1_2_3_4". Whatever
		// invalidates the cache must build the same key.
		return "mc_versioned_" + modelId + "_" + scenarioId + "_" + yearId + "_" + periodId;
	}

	/** The numbers of the orgs whose version is taken in the scenario, year and period. */
	public Set<String> getAllVersionedOrgs(long modelId, long scenarioId, long yearId, long periodId) {
		// This returns a fresh copy on each call, so the retainAll in getVersionedOrgs leaves the
		// cached set unchanged.
		return new HashSet<>(GlobalCacheServiceHelper.getCommonCache().getOrLoad(
				packKey(modelId, scenarioId, yearId, periodId),
				() -> new HashSet<>(MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, yearId, periodId))));
	}

	/** The numbers of those of the orgs (ids) whose version is taken in the scenario, year and period. */
	public Set<String> getVersionedOrgs(long modelId, long scenarioId, long yearId, long periodId,
			Collection<Long> orgIds) {
		Set<String> versioned = getAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
		// Ids not found in the model add no number, so they drop out of the result.
		versioned.retainAll(getOrgNumber4Id(modelId, orgIds));
		return versioned;
	}

	/** The numbers of the orgs (ids) of the model. */
	public Collection<String> getOrgNumber4Id(long modelId, Collection<Long> orgIds) {
		List<String> numbers = new ArrayList<>();
		// Null or empty ids give an empty list without a query.
		if (orgIds == null || orgIds.isEmpty()) {
			return numbers;
		}
		for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "number",
				new QFBuilder("model", "=", modelId).add("id", "in", new HashSet<>(orgIds)).toArray())) {
			numbers.add(org.getString("number"));
		}
		return numbers;
	}

	/** Makes the own merge-control records the orgs do not have yet. */
	public void batchInitMcData(long modelId, long scenarioId, long yearId, long periodId, List<Long> orgIds) {
		MergeStatusService.getInstance().batchInitMcData(modelId, scenarioId, yearId, periodId, orgIds);
	}

	/** The own merge-control records of the orgs (made when missing), to be changed and saved. */
	public DynamicObject[] batchLoadMcData(long modelId, long scenarioId, long yearId, long periodId,
			List<Long> orgIds) {
		Collection<MergeData> data = MergeStatusService.getInstance()
				.batchLoadMcData(modelId, scenarioId, yearId, periodId, orgIds).values();
		// The order follows the map's values, not the order of orgIds.
		return data.stream().map(MergeData::getEcData).toArray(DynamicObject[]::new);
	}
}
