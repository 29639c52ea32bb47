package kd.fi.bcm.business.allinone.dispatch;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The conversion service of the application's calculation node (registered as
 * bcm_calcnode.McConvertService): converts the org of a run (the context's JSON text) from its own
 * currency into its parent's, as the merge control's conversion does for one org, and keeps its
 * conversion state.
 */
public class McConvertService {

	/** Converts the context's org; the error (empty: converted). */
	public String convert(String ctxText) {
		// The named values (orgs, progressIds) are not in the JSON text, so only the context's org
		// is converted.
		ExecuteContext ctx = ExecuteContext.parse(ctxText);
		IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModel().getId(), ctx.getOrg().getId());
		// The reader returns this sentinel, not null, for an unknown org.
		if (org == IDNumberTreeNode.NotFoundTreeNode) {
			return String.format(kd.bos.dataentity.resource.ResManager.loadKDString("组织%s不存在。", "McConvertService_0",
					"fi-bcm-business", new Object[0]), ctx.getOrg().getNumber());
		}
		try {
			// The dispatcher keeps the conversion state. The refusal of a top org comes back as
			// its message.
			new McConvertDispatcher().execute(ctx, org);
			// An empty string means converted. Exceptions other than KDBizException reach the
			// caller.
			return "";
		} catch (KDBizException e) {
			return e.getMessage();
		}
	}
}
