package kd.fi.bcm.common.util;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * Helpers for the tree nodes shown in tree views.
 */
public final class BCMTreeUtils {

	private BCMTreeUtils() {
	}

	/**
	 * Adds to the node, as its children, the nodes of the rows (maps of "id", "name", "parentid")
	 * whose parent is the given id, each with the rows below it in turn; a row's map is the node's
	 * data.
	 */
	public static void setEntryNode(TreeNode node, List<java.util.Map<String, String>> rows, String parentId) {
		for (java.util.Map<String, String> row : rows) {
			// A null parent id adds no children.
			if (parentId != null && parentId.equals(row.get("parentid"))) {
				// The child's parent id is the one passed in, not read from the row.
				TreeNode child = new TreeNode(parentId, row.get("id"), row.get("name"));
				child.setData(row);
				if (node.getChildren() == null) {
					node.setChildren(new java.util.ArrayList<>());
				}
				node.getChildren().add(child);
				// Recursion follows the rows' parent ids, so the rows must hold no cycle. Each
				// level scans every row, so n rows take about n squared checks.
				setEntryNode(child, rows, row.get("id"));
			}
		}
	}

	/**
	 * Opens a node and every node below it, so the whole tree is spread when shown.
	 */
	public static void spreadAllNode(TreeNode node) {
		if (node == null) {
			return;
		}
		node.setIsOpened(true);
		List<TreeNode> children = node.getChildren();
		if (children != null) {
			for (TreeNode child : children) {
				spreadAllNode(child);
			}
		}
	}
}
