package kd.fi.bcm.business.adjust.inputReader.handler;

import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * Resolves input to the members of a dimension with no handler of its own; a member's node carries
 * its place in the tree: its long number and its parent's number.
 */
public class DefaultInputDimMemberHandler extends AbstractInputDimMemberHandler {

	public DefaultInputDimMemberHandler(AdjustOperationContext ctx, String dimNum) {
		super(ctx, dimNum);
	}

	@Override
	protected void dealDimMemberNode(DimMemberNode node, IDNumberTreeNode memNode) {
		node.addProperty("longnumber", memNode.getLongNumber());
		// A root member has no parent, so its parentnumber is kept as null.
		node.addProperty("parentnumber", memNode.getParent() == null ? null : memNode.getParent().getNumber());
	}
}
