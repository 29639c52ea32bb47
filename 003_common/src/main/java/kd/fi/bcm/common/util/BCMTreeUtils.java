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
