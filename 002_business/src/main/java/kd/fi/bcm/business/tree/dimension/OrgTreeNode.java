package kd.fi.bcm.business.tree.dimension;

import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * A node of an org (entity member) tree: the member-tree row's id, number and name.
 */
public class OrgTreeNode extends AbstractTreeNode<Object> {

	/**
	 * The payload is Object, so whoever set it must cast it back when reading it.
	 */
	private static final long serialVersionUID = 1L;

	public OrgTreeNode(String id, String number, String name) {
		super(id, number, name);
	}
}
