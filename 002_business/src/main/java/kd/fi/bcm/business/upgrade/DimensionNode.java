package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A member-tree row as a node of a {@link DimensionTree}: id, number, parent, the node it shares
 * ("copyfrom") with that stored node's own row, storage type, aggregation operator, leaf flag,
 * modify time and display sequence.
 */
public class DimensionNode {

	private final long id;
	private final String number;
	private final long parentId;
	private final long copyfromId;
	private final String storageType;
	private final int aggOprt;
	private final boolean leaf;
	private final Date modifyTime;
	private final int dseq;
	/**
	 * This is the only mutable field; it is set only while the tree is built.
	 */
	private DimensionNode shareRef;

	public DimensionNode(DynamicObject row) {
		this.id = row.getLong("id");
		this.number = row.getString("number");
		this.parentId = row.getLong("parent");
		this.copyfromId = row.getLong("copyfrom");
		this.storageType = row.getString("storagetype");
		this.aggOprt = row.getInt("aggoprt");
		this.leaf = row.getBoolean("isleaf");
		this.modifyTime = row.getDate("modifytime");
		this.dseq = row.getInt("dseq");
	}

	/**
	 * Builds the tree of the rows (in display order). Rows whose parent is not among them get their
	 * parents fetched (up to a root), and a shared node gets the row of the node it shares fetched
	 * when missing, as its {@link #getShareRef() reference}. The root is the first row without a
	 * parent; further roots are put at the end of its children.
	 */
	public static DimensionTree<String, DimensionNode> createDimTreeWithShareRef(DynamicObject[] rows,
			StoredMemberFetch fetch) {
		Map<Long, DimensionNode> nodes = new LinkedHashMap<>();
		for (DynamicObject row : rows) {
			// With duplicate ids, the first row wins.
			nodes.putIfAbsent(row.getLong("id"), new DimensionNode(row));
		}
		Set<Long> missing = missingParents(nodes);
		// Each round fetches one level of missing parents, until every chain reaches parent 0 or a
		// row already held.
		while (!missing.isEmpty()) {
			int before = nodes.size();
			for (DynamicObject row : fetch.fetch(missing)) {
				nodes.putIfAbsent(row.getLong("id"), new DimensionNode(row));
			}
			// The loop stops when a fetch adds nothing (ids not found); otherwise it would ask for
			// the same missing ids forever.
			if (nodes.size() == before) {
				break;
			}
			missing = missingParents(nodes);
		}
		// refs starts as a copy of nodes, so fetched share targets serve only for lookup and never
		// become tree nodes.
		Map<Long, DimensionNode> refs = new HashMap<>(nodes);
		Set<Long> missingRefs = new LinkedHashSet<>();
		for (DimensionNode node : nodes.values()) {
			// A copyfrom of 0 marks a stored node, which shares nothing.
			if (node.copyfromId != 0L && !refs.containsKey(node.copyfromId)) {
				missingRefs.add(node.copyfromId);
			}
		}
		if (!missingRefs.isEmpty()) {
			// A single fetch is made, and the parents of the fetched share targets are not
			// fetched.
			for (DynamicObject row : fetch.fetch(missingRefs)) {
				refs.putIfAbsent(row.getLong("id"), new DimensionNode(row));
			}
		}
		for (DimensionNode node : nodes.values()) {
			if (node.copyfromId != 0L) {
				// shareRef stays null when the shared row cannot be fetched.
				node.shareRef = refs.get(node.copyfromId);
			}
		}
		List<DimensionNode> ordered = new ArrayList<>(nodes.values());
		// Nodes are ordered by dseq, then by id. For example, (dseq 1, id 9) comes before (dseq 2,
		// id 3); with dseq 5 on both, id 4 comes before id 7.
		ordered.sort((a, b) -> a.dseq != b.dseq ? Integer.compare(a.dseq, b.dseq) : Long.compare(a.id, b.id));
		Map<Long, DimensionTree<String, DimensionNode>> trees = new HashMap<>();
		for (DimensionNode node : ordered) {
			trees.put(node.id, new DimensionTree<>(String.valueOf(node.id), node));
		}
		DimensionTree<String, DimensionNode> root = null;
		List<DimensionTree<String, DimensionNode>> otherRoots = new ArrayList<>();
		for (DimensionNode node : ordered) {
			DimensionTree<String, DimensionNode> tree = trees.get(node.id);
			// A row naming itself as parent is treated as a root, like one whose parent is 0 or
			// could not be fetched.
			DimensionTree<String, DimensionNode> parent = node.parentId == node.id ? null : trees.get(node.parentId);
			if (parent != null) {
				// Children are added in the sorted order, so each child list follows dseq and then
				// id.
				parent.addChild(tree);
			} else if (root == null) {
				// The first parentless node in sorted order becomes the root.
				root = tree;
			} else {
				otherRoots.add(tree);
			}
		}
		// With no rows, the result is null.
		if (root != null) {
			for (DimensionTree<String, DimensionNode> other : otherRoots) {
				root.addChild(other);
			}
		}
		return root;
	}

	private static Set<Long> missingParents(Map<Long, DimensionNode> nodes) {
		Set<Long> missing = new LinkedHashSet<>();
		for (DimensionNode node : nodes.values()) {
			// A parent id of 0 means no parent.
			if (node.parentId != 0L && !nodes.containsKey(node.parentId)) {
				missing.add(node.parentId);
			}
		}
		return missing;
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public long getParentId() {
		return parentId;
	}

	public long getCopyfromId() {
		return copyfromId;
	}

	/** The node a shared node shares, null for a stored node. */
	public DimensionNode getShareRef() {
		return shareRef;
	}

	public String getStorageType() {
		return storageType;
	}

	public int getAggOprt() {
		return aggOprt;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public int getDseq() {
		return dseq;
	}
}
