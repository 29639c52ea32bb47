package kd.fi.bcm.business.tree;

import java.io.Serializable;
import java.util.List;

/**
 * A node of a tree shown on a form: its id, number and name, its parent and its children.
 *
 * @param <T> the type of the payload a node carries
 */
public interface ITreeNode<T> extends Serializable {

	/**
	 * getTreeNode matches on this id with equals, so a node with a null id is never found.
	 */
	String getId();

	String getNumber();

	String getName();

	/** The parent; null for the root. */
	ITreeNode<T> getParent();

	/** The children in order, or null when the node has none. */
	List<ITreeNode<T>> getChildren();

	/**
	 * The node of an id in this node's subtree (this node included), looked for down to the given
	 * number of levels below this node (a negative depth: all of them); null when none has it.
	 */
	ITreeNode<T> getTreeNode(String nodeId, int depth);
}
