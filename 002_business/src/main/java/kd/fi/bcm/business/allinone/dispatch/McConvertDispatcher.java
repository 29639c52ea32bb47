package kd.fi.bcm.business.allinone.dispatch;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.csl.CslCalculator;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * The conversion of the chosen orgs: each org's data converted from its own currency into its
 * parent's (the conversion service, at the rates of the org's rate plan), its conversion state
 * kept (done or failed). An org at the top has no currency to be converted into.
 */
public class McConvertDispatcher extends AbstractMcDispatcher {

	@Override
	protected void execute(ExecuteContext ctx, IDNumberTreeNode org) {
		IDNumberTreeNode parent = org.getParent();
		// "Entity" is the root of the org tree, so an org right under it counts as the top. The
		// refusal comes before the try, so the conversion state stays as it was.
		if (parent == null || "Entity".equals(parent.getNumber())) {
			throw new KDBizException(ResManager.loadKDString("顶层组织没有需要折算的上级币别。", "McConvertDispatcher_0",
					"fi-bcm-business"));
		}
		try {
			// Converts from the org's currency into its parent's.
			CslCalculator.convert(ctx, org.getId(), org.getNumber(), org.getCurrency(), parent.getCurrency());
			CslCalculator.updateStatus(ctx, org.getId(), "convertstatus", McStatus.Calculate.SUCCESS);
		} catch (KDBizException e) {
			CslCalculator.updateStatus(ctx, org.getId(), "convertstatus", McStatus.Calculate.FAIL);
			throw e;
		}
	}
}
