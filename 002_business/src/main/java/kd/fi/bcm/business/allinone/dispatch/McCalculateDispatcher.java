package kd.fi.bcm.business.allinone.dispatch;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.csl.CslCalculator;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * The calculation of the chosen orgs: each org's business rules run in its own currency (unless
 * the context skips them), its calculation state kept (done or failed).
 */
public class McCalculateDispatcher extends AbstractMcDispatcher {

	@Override
	protected void execute(ExecuteContext ctx, IDNumberTreeNode org) {
		// Only a KDBizException marks the calculation failed. Any exception still reaches the
		// dispatcher, which fails the org's progress record.
		try {
			if (!ctx.isSkipEcRule()) {
				CslCalculator.calculate(ctx, org.getId(), org.getNumber(), org.getCurrency());
			}
			// Marked done even when the rules were skipped.
			CslCalculator.updateStatus(ctx, org.getId(), "calculatestatus", McStatus.Calculate.SUCCESS);
		} catch (KDBizException e) {
			CslCalculator.updateStatus(ctx, org.getId(), "calculatestatus", McStatus.Calculate.FAIL);
			// Rethrown, so that the dispatcher fails the org's progress record with the message.
			throw e;
		}
	}
}
