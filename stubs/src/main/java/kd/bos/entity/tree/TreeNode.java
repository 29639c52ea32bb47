package kd.bos.entity.tree;

import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in of the host's tree node: an id, its parent's id, a text and the child nodes.
 */
public class TreeNode {

	private String id;
	private String parentid;
	private String text;
	private List<TreeNode> children;
	private boolean leaf;
	private boolean disabled;
	private boolean isOpened;
	private Object data;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** The child nodes; null for a node without children. */
	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	/** Data of the node for the code's own use. */
	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/** Calls the action on this node and on its descendants down to the given depth. */
	public void iterate(int depth, Consumer<TreeNode> action) {
		action.accept(this);
		if (children != null && depth > 0) {
			for (TreeNode child : children) {
				child.iterate(depth - 1, action);
			}
		}
	}

	/** The node of an id in this node's subtree, down to the given depth (-1 for any), or null. */
	public TreeNode getTreeNode(String nodeId, int depth) {
		if (nodeId != null && nodeId.equals(id)) {
			return this;
		}
		if (children == null || depth == 0) {
			return null;
		}
		for (TreeNode child : children) {
			TreeNode found = child.getTreeNode(nodeId, depth < 0 ? -1 : depth - 1);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Adds to the list the nodes of this node's subtree, down to the given depth, whose text holds
	 * the given text (this node first, then its descendants in order).
	 */
	public void getTreeNodeListByText(List<TreeNode> hits, String text, int depth) {
		if (text == null) {
			return;
		}
		iterate(depth, node -> {
			if (node.getText() != null && node.getText().contains(text)) {
				hits.add(node);
			}
		});
	}

	@Override
	public String toString() {
		return id + (text == null || text.isEmpty() ? "" : " " + text);
	}
}
