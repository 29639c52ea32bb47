/*
 * Runs one organization's conversion (折算) as an asynchronous scheduled task. It deserializes the
 * ExecuteContext sent under "executeContext" and looks up the organization member to name it in
 * messages. When "onlyExecRules" is true it runs only the IRpt and RAdj business rules and writes
 * an operation log; otherwise it calls the conversion microservice and, when that returns no
 * error, the extension-model conversion. An error string or exception turns success to false, and
 * a map with success, message, organization number and name is sent back.
 */
package kd.fi.bcm.formplugin.report.merge;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 调用合并服务转换【异步】
 */
public class ReportConvertTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ReportConvertTask.class);


    @Override
    public MessageHandler getMessageHandle() {
        // Delegates to the parent; no custom message handler.
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "ReportConvertTask_1", "fi-bcm-formplugin", new Object[]{});
        feedbackProgress(0, desc, null);
        String executeContextStr = (String) params.get("executeContext");
        // Set only for type "3" jobs in ReportMergeTaskHelper; absent means null, which takes the
        // standard conversion branch.
        Boolean isonlyExecRules = (Boolean) params.get("onlyExecRules");
        ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(executeContextStr);
        // Looked up before the try block, so a failure here is not caught into the result map.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModel().id, ctx.getOrg().id);
        String msg = "";
        boolean success = Boolean.TRUE;
        try {
            if (this.isStop()) {
                this.stop();
            }

            desc = String.format(ResManager.loadKDString("开始进行%1$s折算", "ReportConvertTask_0", "fi-bcm-formplugin", new Object[]{}), orgNode.getNumber());
            int progress = 0;
            feedbackProgress(progress, desc, null);
            // True only when the parameter holds Boolean.TRUE; null or false run the full
            // conversion.
            if (isonlyExecRules == Boolean.TRUE) {
                // 仅执行业务规则
                BizRuleExecuteService service = new BizRuleExecuteService(ctx);
                // Needs at least two current paths; the second path's p2 value selects where the
                // rules run.
                service.executeRule(Arrays.asList("IRpt", "RAdj"), ctx.getNowPaths().get(1).p2);
                OperationLogUtil.writeOperationLog(
                        ResManager.loadKDString("折算", "ReportConvertTask_2", "fi-bcm-formplugin", new Object[]{}), String.format(
                                ResManager.loadKDString("%1$s %2$s,执行成功", "ReportConvertTask_4", "fi-bcm-formplugin", new Object[]{}),
                                orgNode.getNumber(), ResManager.loadKDString("业务规则", "ReportConvertTask_3", "fi-bcm-formplugin", new Object[]{})), 0L, "");
            }
            else {
                // A null or empty return means the standard conversion succeeded.
                String error = MsServiceHelper.invokeMcConvertService(ctx.toString());
                if (StringUtils.isEmpty(error)){
                    // 标准折算成功后，再执行折算扩展模型
                    try {
                       // Any exception here becomes the error text, so the task reports failure
                       // without aborting.
                       ExtConvertServiceHelper.convertByPathOfExtendModel(ctx.getExtConvertParams());
                    }catch (Exception e){
                        error = e.getMessage();
                    }
                }

                if (StringUtils.isNotEmpty(error)) {
                    msg = error;
                    success = Boolean.FALSE;
                }
            }

        } catch (Exception e) {
            log.error(e);
            msg = e.getMessage();
            success = Boolean.FALSE;
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msg", msg);
        String orgNumber = "";
        String orgName = "";
        // An id of -1 marks a member that was not found; number and name then stay empty.
        if(orgNode.getId()!=-1){
            orgNumber = orgNode.getNumber();
            orgName = orgNode.getName();
        }
        result.put("orgNumber", orgNumber);
        result.put("orgName", orgName);
        feedbackCustomdata(result);

    }

}
