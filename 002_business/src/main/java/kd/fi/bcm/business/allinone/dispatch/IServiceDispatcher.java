package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.model.ExecuteContext;

/**
 * Runs one kind of merge-control work (consolidation, calculation, conversion, contribution) for
 * the org and orgs of a context, reporting to the context's progress records.
 */
public interface IServiceDispatcher {

	/**
	 * Implementations may return before the work ends, as AbstractMcDispatcher does.
	 */
	void dispatchService(ExecuteContext ctx);
}
