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
		// A member the tree does not hold stops the descent and is returned as is.
		while (node != IDNumberTreeNode.NotFoundTreeNode && !node.isLeaf()) {
			// Takes the first child at each level, so the result is the first leaf under the
			// member in tree order.
			node = node.getChildren().get(0);
		}
		return node;
	}

	/**
	 * The member a member object (a row of the member-tree entity, with its id) redirects to, as
	 * {@link #getParentRedirectChildMember(long, String, Long)}.
	 */
	public static IDNumberTreeNode getParentRedirectChildMember(long modelId, String entityNumber,
			kd.bos.dataentity.entity.DynamicObject member) {
		// A null member is looked up by id 0.
		return getParentRedirectChildMember(modelId, entityNumber, member == null ? 0L : member.getLong("id"));
	}

	/**
	 * What a single-member picker of the dimension (by number) lets the user pick: a dimension whose
	 * parent members are redirected to their detail member takes any member, the others only leaves.
	 */
	public static kd.fi.bcm.common.enums.SingleF7TypeEnum getSingeF7Type(String dimNumber) {
		// A redirected dimension may take a parent member, because the save moves it to its detail
		// member.
		return isSupportRedirct(dimNumber) ? kd.fi.bcm.common.enums.SingleF7TypeEnum.NOLEAF
				: kd.fi.bcm.common.enums.SingleF7TypeEnum.LEAF;
	}

	/** The dimensions that keep an entry's fixed members (period, org, account and the like) take no redirect. */
	private static final java.util.Set<String> NO_REDIRECT = new java.util.HashSet<>(java.util.Arrays.asList("Entity",
			"Account", "Currency", "Process", "Scenario", "Year", "Period", "MyCompany"));

	/** Whether a parent member picked in the dimension (by number) is redirected to its detail member. */
	public static boolean isSupportRedirct(String dimNumber) {
		// A null dimension number never redirects. Any dimension not in the list redirects, custom
		// ones included. Names are matched case-sensitively.
		return dimNumber != null && !NO_REDIRECT.contains(dimNumber);
	}
}
