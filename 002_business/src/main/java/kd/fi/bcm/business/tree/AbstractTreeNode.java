package kd.fi.bcm.business.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree shown on a form (a member tree, an org tree): its id (the member-tree row's id
 * as text), number and name, an optional payload, its parent and its children in order. A node
 * without children answers null from {@link #getChildren()}.
 *
 * @param <T> the type of the payload a node carries
 */
public abstract class AbstractTreeNode<T> implements Serializable, ITreeNode<T> {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String number;
	private final String name;
	private T data;
	private AbstractTreeNode<T> parent;
	/**
	 * Null until the first child is added, and set back to null when the last one is removed.
	 * isLeaf covers both the null and the empty case.
	 */
	private List<ITreeNode<T>> children;

	protected AbstractTreeNode(String id, String number, String name) {
		this.id = id;
		this.number = number;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public AbstractTreeNode<T> getParent() {
		return parent;
	}

	/** The children in order, or null when the node has none. */
	public List<ITreeNode<T>> getChildren() {
		return children;
	}

	public boolean isLeaf() {
		return children == null || children.isEmpty();
	}

	/** Puts a child at the end of this node's children (taking it from its old parent). */
	public void addChild(AbstractTreeNode<T> child) {
		// The child leaves its old parent first, so a node is never in two children lists.
		// Re-adding a child moves it to the end: with children [a, b], addChild(a) gives [b, a].
		if (child.parent != null) {
			child.parent.removeChild(child);
		}
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
		child.parent = this;
	}

	/** Takes a child (with its subtree) out of this node; false when it is no child of it. */
	public boolean removeChild(AbstractTreeNode<T> child) {
		// remove matches by equals, which this class does not override, so the match is by
		// identity.
		if (children == null || !children.remove(child)) {
			return false;
		}
		child.parent = null;
		if (children.isEmpty()) {
			// Returning to null keeps getChildren answering null for a leaf.
			children = null;
		}
		return true;
	}

	/** The node of an id in this node's subtree (this node included), or null. */
	public AbstractTreeNode<T> find(String nodeId) {
		// A null id never matches, not even a null nodeId.
		if (id != null && id.equals(nodeId)) {
			return this;
		}
		if (children != null) {
			for (ITreeNode<T> child : children) {
				// addChild puts only AbstractTreeNodes into the list, which is what makes this
				// cast hold.
				AbstractTreeNode<T> found = ((AbstractTreeNode<T>) child).find(nodeId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	public ITreeNode<T> getTreeNode(String nodeId, int depth) {
		if (id != null && id.equals(nodeId)) {
			return this;
		}
		if (children != null && depth != 0) {
			for (ITreeNode<T> child : children) {
				// A negative depth stays -1 (no limit), and a positive one counts down. With depth
				// 1, this node and its children are checked but not its grandchildren; depth 0
				// checks this node only.
				ITreeNode<T> found = child.getTreeNode(nodeId, depth < 0 ? -1 : depth - 1);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text a tree view shows for the node. */
	public String getText() {
		// The number is used when the name is null or empty.
		return name == null || name.isEmpty() ? number : name;
	}

	@Override
	public String toString() {
		return number;
	}
}
