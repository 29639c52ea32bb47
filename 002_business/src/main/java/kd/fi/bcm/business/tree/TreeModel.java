package kd.fi.bcm.business.tree;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * A tree of {@link AbstractTreeNode}s under one root, and its view on a form's tree control.
 *
 * @param <T> the type of the nodes
 */
public class TreeModel<T extends AbstractTreeNode<?>> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final T root;

	public TreeModel(T root) {
		this.root = root;
	}

	public T getRoot() {
		return root;
	}

	/**
	 * Builds the view nodes of the whole tree (id, parent id, text; leaves marked), adds the root's
	 * view node to the tree control and returns it.
	 */
	public TreeNode buildEntryTree(TreeView tree) {
		TreeNode top = toViewNode(root, "");
		tree.addNode(top);
		return top;
	}

	private static TreeNode toViewNode(AbstractTreeNode<?> node, String parentId) {
		TreeNode view = new TreeNode(parentId, node.getId(), node.getText());
		view.setData(node.getNumber());
		List<? extends AbstractTreeNode<?>> children = node.getChildren();
		view.setLeaf(node.isLeaf());
		if (children != null) {
			List<TreeNode> viewChildren = new java.util.ArrayList<>(children.size());
			for (AbstractTreeNode<?> child : children) {
				viewChildren.add(toViewNode(child, node.getId()));
			}
			view.setChildren(viewChildren);
		}
		return view;
	}
}
