package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Orgs (entity members) of a model. An org may be set not to be merged into its parent in a
 * scenario, year and period (bcm_cancelmergeorg names its node in the entity tree, i.e. the org
 * under that parent); then neither it nor the orgs under it take part in that merge.
 */
public class OrgServiceHelper {

	private static final String TREE = "bcm_entitymembertree";

	private OrgServiceHelper() {
	}

	/** The orgs of the model with the ids (id, number, name, level, isleaf, parent), each once. */
	public static DynamicObjectCollection getOrgList(long modelId, List<Long> orgIds) {
		return QueryServiceHelper.query(TREE, "id,number,name,level,isleaf,parent",
				new QFBuilder("model", "=", modelId).add("id", "in", new HashSet<>(orgIds)).toArray(), "level,dseq");
	}

	/**
	 * Takes the orgs not merged in the scenario, year and period (and the orgs under them) out of
	 * the rows (with the node "id") and returns the rows; with any of the four missing nothing is
	 * taken out.
	 */
	public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection orgs, Long modelId,
			Long scenarioId, Long yearId, Long periodId) {
		Set<Long> out = getNoMergeNodeIds(modelId, scenarioId, yearId, periodId);
		if (orgs != null && !out.isEmpty()) {
			orgs.removeIf(org -> out.contains(org.getLong("id")));
		}
		return orgs;
	}

	/**
	 * As {@link #dealNoMergeOrgList}, and takes the same orgs (with their subtrees) out of the org
	 * tree under the root.
	 */
	public static void dealNoMergeOrgs(DynamicObjectCollection orgs, Long modelId, Long scenarioId, Long yearId,
			Long periodId, OrgTreeNode root) {
		Set<Long> out = getNoMergeNodeIds(modelId, scenarioId, yearId, periodId);
		if (out.isEmpty()) {
			return;
		}
		if (orgs != null) {
			orgs.removeIf(org -> out.contains(org.getLong("id")));
		}
		if (root != null) {
			prune(root, out);
		}
	}

	private static void prune(AbstractTreeNode<Object> node, Set<Long> out) {
		List<kd.fi.bcm.business.tree.ITreeNode<Object>> children = node.getChildren();
		if (children == null) {
			return;
		}
		for (kd.fi.bcm.business.tree.ITreeNode<Object> c : new ArrayList<>(children)) {
			AbstractTreeNode<Object> child = (AbstractTreeNode<Object>) c;
			if (out.contains(LongUtil.toLong(child.getId()))) {
				node.removeChild(child);
			} else {
				prune(child, out);
			}
		}
	}

	/** The ids of the org nodes not merged in the scenario, year and period, with every node under them. */
	private static Set<Long> getNoMergeNodeIds(Long modelId, Long scenarioId, Long yearId, Long periodId) {
		Set<Long> out = new HashSet<>();
		if (modelId == null || scenarioId == null || yearId == null || periodId == null) {
			return out;
		}
		DynamicObjectCollection settings = QueryServiceHelper.query("bcm_cancelmergeorg", "org",
				new QFBuilder("model", "=", modelId).add("scenario", "=", scenarioId).add("year", "=", yearId)
						.add("period", "=", periodId).toArray());
		if (settings.isEmpty()) {
			return out;
		}
		Map<Long, List<Long>> byParent = new HashMap<>();
		for (DynamicObject node : QueryServiceHelper.query(TREE, "id,parent",
				new QFBuilder("model", "=", modelId).toArray())) {
			byParent.computeIfAbsent(node.getLong("parent"), k -> new ArrayList<>()).add(node.getLong("id"));
		}
		List<Long> todo = new ArrayList<>();
		for (DynamicObject setting : settings) {
			todo.add(setting.getLong("org"));
		}
		while (!todo.isEmpty()) {
			Long id = todo.remove(todo.size() - 1);
			if (out.add(id)) {
				todo.addAll(byParent.getOrDefault(id, new ArrayList<>()));
			}
		}
		return out;
	}

	/**
	 * The point scope of the model's rate orgs (the org nodes that keep exchange rates,
	 * "isexchangerate"; shared nodes left out): the Entity dimension with their numbers, by number.
	 */
	public static PairList<String, Object> getAllRateOrgPairList(long modelId) {
		List<String> orgs = new ArrayList<>();
		for (DynamicObject org : QueryServiceHelper.query(TREE, "id,number,storagetype",
				new QFBuilder("model", "=", modelId).add("isexchangerate", "=", "1").toArray(), "number")) {
			if (!StorageTypeEnum.isShare(org.getString("storagetype"))) {
				orgs.add(org.getString("number"));
			}
		}
		return PairList.newWithParam(PresetConstant.ENTITY_DIM, (Object) orgs);
	}

	/** The point scope of rate orgs of the model that are deleted: the Entity dimension with their numbers. */
	public static PairList<String, Object> getDeleteRateOrgPairList(long modelId, List<String> rateNumbers) {
		return PairList.newWithParam(PresetConstant.ENTITY_DIM, (Object) new ArrayList<>(rateNumbers));
	}
}
