package kd.fi.bcm.formplugin.report.merge;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 按报表合并汇总【异步】: merges the data of a group org's direct children into the org, as the
 * report list asks (ReportMergeTaskHelper, type "1"). The task gets the run's context (parameter
 * executeContext, serialized) and hands the org's node to the consolidation service of the
 * calculation node; an org that has no children to merge is refused. Feedback:
 * {success, msg, orgNumber, orgName}.
 */
public class ReportMergeTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(ReportMergeTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "ReportMergeTask_0", "fi-bcm-formplugin", new Object[0]), null);
		// The context and the org are read outside the try. A failure in either ends the task
		// without the feedback map below.
		ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes((String) params.get("executeContext"));
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModel().getId(), ctx.getOrg().getId());
		// msg stays empty when the merge succeeds.
		String msg = "";
		boolean success = true;
		try {
			feedbackProgress(10, String.format(ResManager.loadKDString("开始进行%s合并汇总", "ReportMergeTask_1", "fi-bcm-formplugin", new Object[0]),
					orgNode.getNumber()), null);
			OrgNode node = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(), ctx.getFy().getId(), ctx.getPeriod().getId())
					.genOrgNode(ctx.getOrg().getId());
			// A missing node or a leaf org has nothing under it to merge. The refusal is caught
			// below and reported as msg with success false.
			if (node == null || node.isLeaf()) {
				throw new kd.bos.exception.KDBizException(String.format(ResManager.loadKDString("组织%s没有下级组织，不能按报表合并汇总。",
						"ReportMergeTask_2", "fi-bcm-formplugin", new Object[0]), orgNode.getNumber()));
			}
			// the org's own pass of the consolidation: its children's data merged into its currency
			ctx.setCsl(false);
			ctx.setEntryOrgId(node.getId());
			// The service gets the context and the node as their text forms.
			MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
			// The operation log is written only after the service call returned without throwing.
			OperationLogUtil.writeOperationLog(ResManager.loadKDString("按报表合并汇总", "ReportMergeTask_3", "fi-bcm-formplugin", new Object[0]),
					String.format(ResManager.loadKDString("%s 合并汇总,执行成功", "ReportMergeTask_4", "fi-bcm-formplugin", new Object[0]),
							orgNode.getNumber()), ctx.getModel().getId(), "bcm_report_list");
			feedbackProgress(100, String.format(ResManager.loadKDString("%s合并汇总完成", "ReportMergeTask_5", "fi-bcm-formplugin", new Object[0]),
					orgNode.getNumber()), null);
		} catch (Exception e) {
			log.error(e);
			msg = e.getMessage();
			success = false;
		}
		// The map is sent in both outcomes.
		Map<String, Object> result = new HashMap<>();
		result.put("success", success);
		result.put("msg", msg);
		// NotFoundTreeNode means the org is not in the member cache. Its number and name then go
		// out as empty text.
		boolean found = orgNode != IDNumberTreeNode.NotFoundTreeNode;
		result.put("orgNumber", found ? orgNode.getNumber() : "");
		result.put("orgName", found ? orgNode.getName() : "");
		feedbackCustomdata(result);
	}
}
