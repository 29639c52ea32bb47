package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.CslCalculator;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * The contribution calculation of a group org: the data of each child merged into it, in the
 * group's currency, kept as the child's contribution (process CC).
 */
public class McContributionDispatcher extends AbstractMcDispatcher {

	@Override
	protected void execute(ExecuteContext ctx, IDNumberTreeNode org) {
		// The org tree is built anew for each org of the job.
		OrgBuilder builder = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(), ctx.getFy().getId(),
				ctx.getPeriod().getId());
		OrgNode node = builder.genOrgNode(org.getId());
		// Only one level is loaded, so only direct children contribute and grandchildren are not
		// reached here.
		builder.extendDirectChildren(node);
		// Children whose merge is cancelled are left out. The pair's second value is the child's
		// number.
		for (Pair<Long, String> child : node.getMergeChildrenRelaWithParentPair()) {
			CslCalculator.contribute(ctx, child.p2, node.getEC());
		}
	}
}
