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

	/** The node of an id in the tree, or null. */
	@SuppressWarnings("unchecked")
	public T searchByNodeId(String nodeId) {
		// Depth -1 searches the whole tree. The cast is unchecked, so a node of another type fails
		// only where the caller uses it.
		return (T) root.getTreeNode(nodeId, -1);
	}

	/**
	 * The nodes below the node of an id (not the node itself) that pass the test, parents before
	 * their children, in tree order; empty when no node has the id.
	 */
	@SuppressWarnings("unchecked")
	public List<T> seekAllChildrenIf(String nodeId, java.util.function.Predicate<T> test) {
		List<T> found = new java.util.ArrayList<>();
		T node = searchByNodeId(nodeId);
		if (node != null) {
			// Only nodes below the found node are tested, never the node itself.
			seek((ITreeNode<?>) node, test, found);
		}
		return found;
	}

	@SuppressWarnings("unchecked")
	private void seek(ITreeNode<?> node, java.util.function.Predicate<T> test, List<T> found) {
		List<? extends ITreeNode<?>> children = node.getChildren();
		if (children == null) {
			return;
		}
		for (ITreeNode<?> child : children) {
			// Every descendant is tested. The children of a node that fails the test are still
			// searched, giving pre-order results.
			if (test.test((T) child)) {
				found.add((T) child);
			}
			seek(child, test, found);
		}
	}

	/**
	 * Builds the view nodes of the whole tree (id, parent id, text; leaves marked), adds the root's
	 * view node to the tree control and returns it.
	 */
	public TreeNode buildEntryTree(TreeView tree) {
		// The root's view node has "" as its parent id.
		TreeNode top = toViewNode(root, "");
		tree.addNode(top);
		return top;
	}

	private static TreeNode toViewNode(AbstractTreeNode<?> node, String parentId) {
		TreeNode view = new TreeNode(parentId, node.getId(), node.getText());
		// The view node's data is the member number; its id is the tree node's id.
		view.setData(node.getNumber());
		List<? extends ITreeNode<?>> children = node.getChildren();
		// isLeaf covers both the null and the empty children list.
		view.setLeaf(node.isLeaf());
		if (children != null) {
			List<TreeNode> viewChildren = new java.util.ArrayList<>(children.size());
			for (ITreeNode<?> child : children) {
				// Each child's view node names this node's id as its parent.
				viewChildren.add(toViewNode((AbstractTreeNode<?>) child, node.getId()));
			}
			view.setChildren(viewChildren);
		}
		return view;
	}

	/** The tree model a tree page keeps in its page cache under the key (serialized), or null. */
	public static TreeModel<?> toTreeModel(kd.bos.form.IPageCache pageCache, String key) {
		Object model = kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(pageCache.get(key));
		// Anything that does not deserialize to a TreeModel gives null.
		return model instanceof TreeModel ? (TreeModel<?>) model : null;
	}
}
