package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The nodes of a dimension's member tree and their shared copies. A shared node ("copyfrom") is a
 * further place of a member in the tree; sharing a member copies its subtree under the new place.
 * Ids are passed as text as the member forms keep them.
 */
public class QueryTreenodeHelper {

	/** Keys of the maps {@link #getallnodeAndCopy} gives per node. */
	public static final String PARENT = "parent";
	public static final String COPYFROM = "copyfrom";
	public static final String NUMBER = "number";

	private QueryTreenodeHelper() {
	}

	/**
	 * Every node of the dimension's tree in the model, by id: its parent's id, the id of the node
	 * it is a copy of ("0" for none) and its number.
	 */
	public static Map<String, Map<String, String>> getallnodeAndCopy(String entityName, String dimensionId,
			String modelId) {
		DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id,parent,copyfrom,number",
				new QFilter[] { new QFilter("model", "=", LongUtil.toLong(modelId)),
						new QFilter("dimension", "=", LongUtil.toLong(dimensionId)) },
				"dseq");
		// The linked map keeps the dseq order of the query, so callers walking the nodes see them
		// in sequence order.
		Map<String, Map<String, String>> nodes = new LinkedHashMap<>(rows.size());
		for (DynamicObject row : rows) {
			Map<String, String> node = new HashMap<>(4);
			node.put(PARENT, String.valueOf(row.getLong("parent")));
			node.put(COPYFROM, String.valueOf(row.getLong("copyfrom")));
			node.put(NUMBER, row.getString("number"));
			nodes.put(String.valueOf(row.getLong("id")), node);
		}
		return nodes;
	}

	/**
	 * The node and all its copies, the copies of those copies and so on, added to the set, which is
	 * returned.
	 */
	public static Set<String> queryChildNodeCopy(String nodeId, Map<String, Map<String, String>> nodes,
			Set<String> found) {
		// Adding to found is also the visited check. A node met again, for example on a copy chain
		// that loops back, ends the recursion instead of recursing without end.
		if (nodeId == null || !found.add(nodeId)) {
			return found;
		}
		// Each level scans every node, so the cost grows with the number of nodes times the number
		// of copies found.
		for (Map.Entry<String, Map<String, String>> e : nodes.entrySet()) {
			if (nodeId.equals(e.getValue().get(COPYFROM))) {
				queryChildNodeCopy(e.getKey(), nodes, found);
			}
		}
		return found;
	}

	/**
	 * The ids of every node under the node (children, their children, ...) in the dimension's tree
	 * of the model, added to the list, which is returned.
	 */
	public static List<String> queryChildNodeList(String nodeId, String entityName, String dimensionId, String modelId,
			List<String> childIds) {
		// One query builds a parent-to-children index, so the walk below makes no further reads.
		// Children keep the dseq order of the query.
		Map<String, List<String>> byParent = new HashMap<>();
		for (Map.Entry<String, Map<String, String>> e : getallnodeAndCopy(entityName, dimensionId, modelId).entrySet()) {
			byParent.computeIfAbsent(e.getValue().get(PARENT), k -> new ArrayList<>()).add(e.getKey());
		}
		collect(nodeId, byParent, childIds, new HashSet<>());
		return childIds;
	}

	private static void collect(String nodeId, Map<String, List<String>> byParent, List<String> out, Set<String> seen) {
		// A leaf has no entry in the index, and the empty default ends that branch.
		for (String child : byParent.getOrDefault(nodeId, new ArrayList<>())) {
			// seen keeps each node once and stops a parent chain that loops. The order is
			// depth-first, with children in dseq order.
			if (seen.add(child)) {
				out.add(child);
				collect(child, byParent, out, seen);
			}
		}
	}

	/**
	 * Shares the stored node {@code sourceId} at the node {@code targetId} (whose parent is
	 * {@code targetParentId}): every node under the source gets a shared copy at the same place
	 * under the target (storage type share, "copyfrom" the node it copies, the same member).
	 * Nothing is copied when sharing is off, there is no source, or the source is the target or
	 * one of its ancestors (the copy would hold itself).
	 */
	public static void saveEntity(String sourceId, String targetParentId, String entityName, boolean isShare,
			String dimensionId, String modelId, String targetId) {
		// The same source and target would copy a subtree under itself.
		if (!isShare || sourceId == null || targetId == null || sourceId.equals(targetId)) {
			return;
		}
		Map<String, Map<String, String>> nodes = getallnodeAndCopy(entityName, dimensionId, modelId);
		// This walks up from the target's parent. If the source is an ancestor, the copy would
		// land inside the subtree being copied. "0" is the root's parent, seen stops a looping
		// chain, and a parent missing from the map ends the walk.
		String ancestor = targetParentId;
		Set<String> seen = new HashSet<>();
		while (ancestor != null && !"0".equals(ancestor) && seen.add(ancestor)) {
			if (ancestor.equals(sourceId)) {
				return;
			}
			Map<String, String> node = nodes.get(ancestor);
			ancestor = node == null ? null : node.get(PARENT);
		}
		// The target row gives the copies their model, dimension, level and long number.
		DynamicObject target = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(targetId), entityName);
		if (target == null) {
			return;
		}
		List<DynamicObject> copies = new ArrayList<>();
		copyChildren(LongUtil.toLong(sourceId), target, entityName, copies);
		// All copies are saved in one call, only after the whole subtree is built. A source with
		// no children saves nothing.
		if (!copies.isEmpty()) {
			SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
		}
	}

	private static void copyChildren(long sourceId, DynamicObject target, String entityName, List<DynamicObject> out) {
		DynamicObject[] children = BusinessDataServiceHelper.load(entityName,
				"id,number,name,simplename,member,aggoprt,isleaf,level,dseq,model,dimension,longnumber,copyfrom",
				new QFilter("parent", "=", sourceId).toArray(), "dseq");
		for (DynamicObject child : children) {
			DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entityName);
			// Each copy gets its id before the recursion, because its own children take it as
			// their parent.
			copy.set("id", kd.bos.servicehelper.DBServiceHelper.genGlobalLongId());
			copy.set("number", child.get("number"));
			copy.set("name", child.get("name"));
			copy.set("simplename", child.get("simplename"));
			copy.set("member", child.get("member"));
			copy.set("aggoprt", child.get("aggoprt"));
			copy.set("isleaf", child.get("isleaf"));
			copy.set("dseq", child.get("dseq"));
			copy.set("model", target.get("model"));
			copy.set("dimension", target.get("dimension"));
			copy.set("parent", target.getPkValue());
			// Level and long number follow the new place, not the source. Under a target at level
			// 2 with long number "A!B", a child numbered "C" gets level 3 and "A!B!C".
			copy.set("level", target.getInt("level") + 1);
			copy.set("longnumber", target.getString("longnumber") + "!" + child.getString("number"));
			// A copy points at the stored node, not at another copy. A child that is itself a copy
			// passes on its own copyfrom, so copy chains stay one step deep.
			copy.set("copyfrom", child.getLong("copyfrom") != 0L ? child.getLong("copyfrom") : child.getPkValue());
			copy.set("storagetype", StorageTypeEnum.SHARE.getOIndex());
			copy.set("status", "C");
			copy.set("enable", "1");
			out.add(copy);
			// The recursion reads the source child's children but places them under the new copy.
			copyChildren(child.getLong("id"), copy, entityName, out);
		}
	}
}
