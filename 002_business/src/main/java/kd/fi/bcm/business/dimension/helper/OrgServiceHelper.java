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

	/** The fields of an org row of the merge control (with its currency's number and name, and its base org). */
	private static final String ORG_FIELDS = "id,number,longnumber,name,member.id as memberid,level,isleaf,parent,copyfrom,"
			+ "currency.name as currencyname,currency.number as currencynumber";

	/** The consolidation scheme of the org (its cslscheme); 0 when it has none or is no org. */
	public static long getCslSchemeId(Long orgId) {
		DynamicObject org = QueryServiceHelper.queryOne(TREE, "cslscheme.id", new QFBuilder("id", "=", orgId).toArray());
		return org == null ? 0L : org.getLong("cslscheme.id");
	}

	/** The org of the model with the id (merge-control fields); null when the model has none. */
	public static DynamicObject getOrg(long modelId, Long orgId) {
		return QueryServiceHelper.queryOne(TREE, ORG_FIELDS,
				new QFBuilder("model", "=", modelId).add("id", "=", orgId).toArray());
	}

	/** The direct children of the org (merge-control fields), in tree order. */
	public static DynamicObjectCollection getOrgChildren(long modelId, Long parentId) {
		return QueryServiceHelper.query(TREE, ORG_FIELDS,
				new QFBuilder("model", "=", modelId).add("parent", "=", parentId).toArray(), "dseq");
	}

	/** Every org below the org (merge-control fields), level by level. */
	public static DynamicObjectCollection getAllOrgChildren(long modelId, Long parentId) {
		return getAllOrgChildren(modelId, parentId, false);
	}

	/** Every org below the org, the org itself first when asked for (merge-control fields), level by level. */
	public static DynamicObjectCollection getAllOrgChildren(long modelId, Long parentId, boolean includeSelf) {
		DynamicObjectCollection result = new DynamicObjectCollection();
		if (includeSelf) {
			DynamicObject self = getOrg(modelId, parentId);
			if (self != null) {
				result.add(self);
			}
		}
		// The search is breadth-first: one "in" query per level fetches the children of the whole
		// previous level, so a tree d levels deep costs d+1 queries.
		List<Long> level = new ArrayList<>();
		level.add(parentId);
		// The loop ends at the first level with no children. This assumes the parent links form a
		// tree.
		while (!level.isEmpty()) {
			DynamicObjectCollection children = QueryServiceHelper.query(TREE, ORG_FIELDS,
					new QFBuilder("model", "=", modelId).add("parent", "in", level).toArray(), "level,dseq");
			level = new ArrayList<>();
			for (DynamicObject child : children) {
				result.add(child);
				level.add(child.getLong("id"));
			}
		}
		return result;
	}

	/**
	 * The rows (with the node "id") of the orgs not merged in the scenario, year and period, or
	 * under one that is not; the rows themselves are left as they are.
	 */
	public static DynamicObjectCollection getNoMergeOrgList(DynamicObjectCollection orgs, long modelId, long scenarioId,
			long yearId, long periodId) {
		// Matching rows are copied into a new collection, and orgs is not changed.
		Set<Long> out = getNoMergeNodeIds(modelId, scenarioId, yearId, periodId);
		DynamicObjectCollection noMerge = new DynamicObjectCollection();
		for (DynamicObject org : orgs) {
			if (out.contains(org.getLong("id"))) {
				noMerge.add(org);
			}
		}
		return noMerge;
	}

	/** The orgs of the model with the ids (id, number, name, level, isleaf, parent), each once. */
	public static DynamicObjectCollection getOrgList(long modelId, List<Long> orgIds) {
		// The HashSet drops repeated ids before they go into the "in" filter.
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
		// A null orgs is returned as null. With no settings, or any key missing, the rows stay as
		// they are.
		if (orgs != null && !out.isEmpty()) {
			// removeIf changes the caller's collection in place.
			orgs.removeIf(org -> out.contains(org.getLong("id")));
		}
		return orgs;
	}

	/**
	 * Takes the orgs not merged in the scenario, year and period, with all the orgs under them,
	 * out of the rows (with the node "id"), as {@link #dealNoMergeOrgList} does.
	 */
	public static void delNoMergeOrgListAll(DynamicObjectCollection orgs, long modelId, long scenarioId, long yearId,
			long periodId) {
		// The returned collection is dropped because dealNoMergeOrgList removes the rows in place.
		dealNoMergeOrgList(orgs, modelId, scenarioId, yearId, periodId);
	}

	/**
	 * As {@link #dealNoMergeOrgList}, and takes the same orgs (with their subtrees) out of the org
	 * tree under the root.
	 */
	public static void dealNoMergeOrgs(DynamicObjectCollection orgs, Long modelId, Long scenarioId, Long yearId,
			Long periodId, OrgTreeNode root) {
		Set<Long> out = getNoMergeNodeIds(modelId, scenarioId, yearId, periodId);
		// With no settings, neither the rows nor the tree are touched.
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

	/**
	 * A node that is taken out goes with its subtree, so its children are never visited.
	 */
	private static void prune(AbstractTreeNode<Object> node, Set<Long> out) {
		List<kd.fi.bcm.business.tree.ITreeNode<Object>> children = node.getChildren();
		if (children == null) {
			return;
		}
		// The loop runs over a copy because removeChild changes the live children list while it is
		// being iterated.
		for (kd.fi.bcm.business.tree.ITreeNode<Object> c : new ArrayList<>(children)) {
			AbstractTreeNode<Object> child = (AbstractTreeNode<Object>) c;
			// The tree node id is converted with LongUtil.toLong to match the Long ids in the set.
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
		// If any key is missing, the set is empty, so callers remove nothing.
		if (modelId == null || scenarioId == null || yearId == null || periodId == null) {
			return out;
		}
		DynamicObjectCollection settings = QueryServiceHelper.query("bcm_cancelmergeorg", "org",
				new QFBuilder("model", "=", modelId).add("scenario", "=", scenarioId).add("year", "=", yearId)
						.add("period", "=", periodId).toArray());
		if (settings.isEmpty()) {
			return out;
		}
		// The model's whole entity tree is read once into a parent-to-children map, instead of one
		// query per level.
		Map<Long, List<Long>> byParent = new HashMap<>();
		for (DynamicObject node : QueryServiceHelper.query(TREE, "id,parent",
				new QFBuilder("model", "=", modelId).toArray())) {
			byParent.computeIfAbsent(node.getLong("parent"), k -> new ArrayList<>()).add(node.getLong("id"));
		}
		List<Long> todo = new ArrayList<>();
		for (DynamicObject setting : settings) {
			todo.add(setting.getLong("org"));
		}
		// The walk is depth-first with a list used as a stack. out.add is false for a node already
		// taken, so nested settings and repeated ids expand each subtree only once.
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
			// Shared nodes are skipped so each rate org's number appears once, in number order.
			if (!StorageTypeEnum.isShare(org.getString("storagetype"))) {
				orgs.add(org.getString("number"));
			}
		}
		// The whole number list is passed as the single value of the Entity pair.
		return PairList.newWithParam(PresetConstant.ENTITY_DIM, (Object) orgs);
	}

	/** The point scope of rate orgs of the model that are deleted: the Entity dimension with their numbers. */
	public static PairList<String, Object> getDeleteRateOrgPairList(long modelId, List<String> rateNumbers) {
		// The numbers are copied into a new list, so later changes to rateNumbers do not reach the
		// pair.
		return PairList.newWithParam(PresetConstant.ENTITY_DIM, (Object) new ArrayList<>(rateNumbers));
	}
}
