package kd.fi.bcm.business.allinone.service.csl;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.exception.BcmCslException;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;

/**
 * The consolidation of a leaf org (a company) in a run: its own data calculated (the business
 * rules in its own currency, unless the run skips them) and, when it is merged into its parent,
 * converted into its parent's currency. Each step's state is kept in the org's merge-control
 * record; a failure ends the run's progress record as failed and is thrown as a
 * {@link BcmCslException}.
 */
public class DetailOrgCslExecuteService {

	private final OrgNode node;

	public DetailOrgCslExecuteService(OrgNode node) {
		this.node = node;
	}

	public void executeService(ExecuteContext ctx) {
		// step names the field that gets FAIL. It switches before the conversion, so a conversion
		// failure lands in convertstatus.
		String step = "calculatestatus";
		try {
			if (!ctx.isSkipEcRule()) {
				CslCalculator.calculate(ctx, node.getId(), node.getNumber(), node.getEC());
			}
			// The calculation is recorded as a success even when the run skips the rules.
			CslCalculator.updateStatus(ctx, node.getId(), step, McStatus.Calculate.SUCCESS);
			if (!node.isSkipMerge()) {
				step = "convertstatus";
				CslCalculator.convert(ctx, node.getId(), node.getNumber(), node.getEC(), node.getPC());
				CslCalculator.updateStatus(ctx, node.getId(), step, McStatus.Calculate.SUCCESS);
			}
			ProgressCacheHelper.addDone(ctx.getProgressId());
			// The run ends when either the context is the entry context or this org is the entry
			// org.
			if (ctx.isEntryCtx() || node.getId() == ctx.getEntryOrgId()) {
				MergeProgressHelper.finish(ctx.getProgressId());
			}
		} catch (KDBizException e) {
			// Every KDBizException, including a BcmCslException, is recorded here as this org's
			// failure.
			CslCalculator.updateStatus(ctx, node.getId(), step, McStatus.Calculate.FAIL);
			MergeProgressHelper.fail(ctx.getProgressId(), node.getNumber() + ": " + e.getMessage());
			throw new BcmCslException(e.getMessage());
		}
	}
}
