package kd.fi.bcm.business.adjust.inputReader.handler;

import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * Resolves input to accounts; an account's node carries what the row checks of it: its debit/credit
 * direction, its data type and whether it is a calculated account.
 */
public class AccountInputDimMemberHandler extends AbstractInputDimMemberHandler {

	public AccountInputDimMemberHandler(AdjustOperationContext ctx) {
		// The dimension number is fixed to "Account".
		super(ctx, "Account");
	}

	@Override
	protected void dealDimMemberNode(DimMemberNode node, IDNumberTreeNode memNode) {
		// The properties are copied under the member tree's own keys, and the row's checks look
		// them up by these keys.
		node.addProperty("drcrdirect", memNode.getProperty("drcrdirect"));
		node.addProperty("datatype", memNode.getProperty("datatype"));
		node.addProperty("iscaltype", memNode.getProperty("iscaltype"));
	}
}
