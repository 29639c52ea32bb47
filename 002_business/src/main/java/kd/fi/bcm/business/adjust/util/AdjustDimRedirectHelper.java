package kd.fi.bcm.business.adjust.util;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Members of a dimension that stand for another: a parent member picked for an adjustment row is
 * redirected to the detail member that keeps its data, its first detail member (depth first, in
 * the tree's order); a detail member stands for itself.
 */
public final class AdjustDimRedirectHelper {

	private AdjustDimRedirectHelper() {
	}

	/**
	 * The member the member (an id of the member-tree entity) of the model redirects to;
	 * {@link IDNumberTreeNode#NotFoundTreeNode} when the tree does not hold it.
	 */
	public static IDNumberTreeNode getParentRedirectChildMember(long modelId, String entityNumber, Long memId) {
		IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityNumber, memId);
		while (node != IDNumberTreeNode.NotFoundTreeNode && !node.isLeaf()) {
			node = node.getChildren().get(0);
		}
		return node;
	}
}
