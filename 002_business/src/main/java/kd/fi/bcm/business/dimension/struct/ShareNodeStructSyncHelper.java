package kd.fi.bcm.business.dimension.struct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Keeps the shared nodes of a member tree in step with the stored ones. A shared node ("copyfrom")
 * is a further place of a stored node; its subtree repeats the stored node's subtree.
 */
public class ShareNodeStructSyncHelper {

	private static final String FIELDS = "id,number,parent,copyfrom,storagetype,longnumber,level,dseq,isleaf,member,aggoprt,name,simplename";

	private ShareNodeStructSyncHelper() {
	}

	/**
	 * Gives the new nodes their places under the shared copies of their parents: each shared copy
	 * of a node's parent that has no child with the node's number gets a shared copy of the node
	 * (with the node's subtree), and is no leaf any more.
	 */
	public static void optimizeResyncShareNodeStructure(List<DynamicObject> nodes, long modelId, long dimId) {
		if (nodes == null || nodes.isEmpty()) {
			return;
		}
		// All nodes must be of one entity, because the first node's entity name is used for every
		// query and copy.
		String entity = nodes.get(0).getDataEntityType().getName();
		// The tree is read once, ordered by dseq, and copies made in this call are not added to
		// it. A new child of a new node is copied through its parent's subtree and not copied
		// again on its own.
		Tree tree = new Tree(QueryServiceHelper.query(entity, FIELDS,
				new QFBuilder("model", "=", modelId).add("dimension", "=", dimId).toArray(), "dseq"));
		List<DynamicObject> toSave = new ArrayList<>();
		Set<Long> becameParents = new HashSet<>();
		for (DynamicObject node : nodes) {
			long id = node.getLong("id");
			DynamicObject row = tree.byId.get(id);
			// A node not found in this model's dimension tree is skipped.
			if (row == null) {
				continue;
			}
			for (DynamicObject parentCopy : tree.copiesOf(row.getLong("parent"))) {
				// A parent copy that already has a child of this number is left alone, so calling
				// again adds no duplicates.
				if (tree.hasChildNumbered(parentCopy.getLong("id"), row.getString("number"))) {
					continue;
				}
				copy(tree, row, parentCopy, modelId, dimId, entity, toSave);
				becameParents.add(parentCopy.getLong("id"));
			}
		}
		if (toSave.isEmpty()) {
			return;
		}
		// The copies are saved first. Then each parent copy that received a child is set to isleaf
		// false.
		SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
		DynamicObject[] parents = BusinessDataServiceHelper.load(entity, "isleaf",
				new QFBuilder().add(new kd.bos.orm.query.QFilter("id", "in", becameParents)).toArray());
		for (DynamicObject parent : parents) {
			parent.set("isleaf", false);
		}
		SaveServiceHelper.save(parents);
	}

	private static void copy(Tree tree, DynamicObject source, DynamicObject parent, long modelId, long dimId,
			String entity, List<DynamicObject> out) {
		DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entity);
		// The id is set before recursing, because the children's copies take it as their parent.
		copy.set("id", kd.bos.servicehelper.DBServiceHelper.genGlobalLongId());
		copy.set("number", source.get("number"));
		copy.set("name", source.get("name"));
		copy.set("simplename", source.get("simplename"));
		copy.set("member", source.get("member"));
		copy.set("aggoprt", source.get("aggoprt"));
		copy.set("dseq", source.get("dseq"));
		copy.set("model", modelId);
		copy.set("dimension", dimId);
		copy.set("parent", parent.get("id"));
		// For a parent at level 2 with longnumber "A!B" and a source numbered "C", the copy gets
		// level 3 and longnumber "A!B!C".
		copy.set("level", parent.getInt("level") + 1);
		copy.set("longnumber", parent.getString("longnumber") + "!" + source.getString("number"));
		// A copy of a copy points at the same stored node, so copyfrom always names a stored node
		// and never another copy.
		copy.set("copyfrom", source.getLong("copyfrom") != 0L ? source.getLong("copyfrom") : source.getLong("id"));
		copy.set("storagetype", StorageTypeEnum.SHARE.getOIndex());
		copy.set("status", "C");
		copy.set("enable", "1");
		// The whole subtree of the source is copied. Each copy is a leaf only when its source has
		// no children.
		List<DynamicObject> children = tree.childrenOf(source.getLong("id"));
		copy.set("isleaf", children.isEmpty());
		out.add(copy);
		for (DynamicObject child : children) {
			copy(tree, child, copy, modelId, dimId, entity, out);
		}
	}

	/**
	 * Gives the intercompany tree's repeated orgs their storage types: of the nodes with one
	 * number, the stored one (not a copy, else the first) keeps its type and every other becomes a
	 * shared copy of it.
	 */
	public static void syncICNodeStorageType(long modelId, long dimId) {
		// A dimension id of 0 means there is no intercompany dimension, so nothing is changed.
		if (dimId == 0L) {
			return;
		}
		// Rows are ordered by id, so the fallback "first" of a number is the one with the lowest
		// id.
		DynamicObjectCollection rows = QueryServiceHelper.query("bcm_icmembertree", "id,number,copyfrom,storagetype",
				new QFBuilder("model", "=", modelId).add("dimension", "=", dimId).toArray(), "id");
		Map<String, List<DynamicObject>> byNumber = new LinkedHashMap<>();
		for (DynamicObject row : rows) {
			byNumber.computeIfAbsent(row.getString("number"), k -> new ArrayList<>()).add(row);
		}
		Map<Long, Long> changes = new HashMap<>();
		for (List<DynamicObject> same : byNumber.values()) {
			if (same.size() < 2) {
				continue;
			}
			DynamicObject stored = same.get(0);
			for (DynamicObject row : same) {
				// The stored node is the first row that is neither a copy nor shared. If there is
				// none, it stays the lowest id.
				if (row.getLong("copyfrom") == 0L && !StorageTypeEnum.isShare(row.getString("storagetype"))) {
					stored = row;
					break;
				}
			}
			for (DynamicObject row : same) {
				// A row already shared and copying the stored node is left out, so running this
				// again changes nothing.
				if (row != stored && (!StorageTypeEnum.isShare(row.getString("storagetype"))
						|| row.getLong("copyfrom") != stored.getLong("id"))) {
					changes.put(row.getLong("id"), stored.getLong("id"));
				}
			}
		}
		if (changes.isEmpty()) {
			return;
		}
		DynamicObject[] nodes = BusinessDataServiceHelper.load("bcm_icmembertree", "storagetype,copyfrom",
				new QFBuilder().add(new kd.bos.orm.query.QFilter("id", "in", changes.keySet())).toArray());
		for (DynamicObject node : nodes) {
			node.set("storagetype", StorageTypeEnum.SHARE.getOIndex());
			node.set("copyfrom", changes.get(node.getLong("id")));
		}
		SaveServiceHelper.save(nodes);
	}

	/** The rows of one dimension's tree by id, by parent and by the node they copy. */
	private static final class Tree {
		/**
		 * A LinkedHashMap keeps the rows in the dseq order they were read in.
		 */
		private final Map<Long, DynamicObject> byId = new LinkedHashMap<>();
		private final Map<Long, List<DynamicObject>> byParent = new HashMap<>();
		private final Map<Long, List<DynamicObject>> byCopyfrom = new HashMap<>();

		Tree(DynamicObjectCollection rows) {
			for (DynamicObject row : rows) {
				byId.put(row.getLong("id"), row);
				byParent.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row);
				// A copyfrom of 0 marks a node that is not a copy.
				if (row.getLong("copyfrom") != 0L) {
					byCopyfrom.computeIfAbsent(row.getLong("copyfrom"), k -> new ArrayList<>()).add(row);
				}
			}
		}

		List<DynamicObject> copiesOf(long id) {
			// When there is nothing to return, a fresh empty list is returned and not kept in the
			// map.
			return byCopyfrom.getOrDefault(id, new ArrayList<>());
		}

		List<DynamicObject> childrenOf(long id) {
			return byParent.getOrDefault(id, new ArrayList<>());
		}

		boolean hasChildNumbered(long id, String number) {
			for (DynamicObject child : childrenOf(id)) {
				if (child.getString("number").equals(number)) {
					return true;
				}
			}
			return false;
		}
	}
}
