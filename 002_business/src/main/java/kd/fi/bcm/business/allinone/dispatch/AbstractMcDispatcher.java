package kd.fi.bcm.business.allinone.dispatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A merge-control job run org by org over the orgs a context names (its "orgs": "id,number;..."),
 * else over its org: each org's progress record (the context's "progressIds" by org id, else the
 * context's own) ends done or failed with the org's message; one org's failure does not stop the
 * others. {@link #dispatchService} starts the job in the pool, {@link #doDispatchService} runs it
 * in the caller's thread.
 */
public abstract class AbstractMcDispatcher implements IServiceDispatcher {

	/**
	 * Returns as soon as the job is handed to the pool. The pool thread then changes the context's
	 * progress id org by org, so the caller should not use the context for other work until the
	 * job ends.
	 */
	@Override
	public void dispatchService(ExecuteContext ctx) {
		ThreadPoolService.runInThread(() -> doDispatchService(ctx));
	}

	@SuppressWarnings("unchecked")
	public void doDispatchService(ExecuteContext ctx) {
		// Org id to the progress record of that org; absent when every org reports to the
		// context's own record.
		Map<Long, Long> progressIds = (Map<Long, Long>) ctx.get("progressIds");
		long own = ctx.getProgressId();
		// The org list is parsed before any org runs. A malformed id (for example "abc" or the
		// empty entry in "101,A;;102,B") throws NumberFormatException here, and no progress record
		// is touched.
		for (SimpleItem org : orgs(ctx)) {
			// An org with no entry in progressIds (or with a null one) reports to the context's
			// own record.
			long progressId = progressIds != null && progressIds.get(org.getId()) != null ? progressIds.get(org.getId()) : own;
			// Set before execute, so that execute and the services it calls report to this org's
			// record.
			ctx.setProgressId(progressId);
			IDNumberTreeNode node = MemberReader.findEntityMemberById(ctx.getModel().getId(), org.getId());
			try {
				execute(ctx, node);
				MergeProgressHelper.finish(progressId);
			} catch (RuntimeException e) {
				MergeProgressHelper.fail(progressId, node.getNumber() + ": " + e.getMessage());
			}
		}
		// Restored, so that after the loop the context again names the record it came with.
		ctx.setProgressId(own);
	}

	/** Does the job on one org. */
	protected abstract void execute(ExecuteContext ctx, IDNumberTreeNode org);

	private static List<SimpleItem> orgs(ExecuteContext ctx) {
		List<SimpleItem> orgs = new ArrayList<>();
		String text = (String) ctx.get("orgs");
		// A missing or empty "orgs" value means the context's own org alone.
		if (text == null || text.isEmpty()) {
			orgs.add(ctx.getOrg());
			return orgs;
		}
		// "101,A01;102,A02" gives two orgs. "103" gives id 103 with a null number. "104,A,B" gives
		// number "A,B", because the id is split off at the first comma only. A trailing ";" adds
		// nothing.
		for (String org : text.split(";")) {
			String[] idNumber = org.split(",", 2);
			orgs.add(SimpleItem.newOne(Long.valueOf(idNumber[0]), idNumber.length > 1 ? idNumber[1] : null));
		}
		return orgs;
	}
}
