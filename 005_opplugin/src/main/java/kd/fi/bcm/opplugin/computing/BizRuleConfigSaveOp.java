/*
 * Prepares business rules from the visual configuration for saving: stamps modifier and modify
 * time, numbers new rules within their process catalog, and builds and grammar-checks the script.
 * The script is stored in debug, and a committed rule is demoted to modified when its script
 * changed. BizRuleSaveValidator is registered as the validator.
 */
package kd.fi.bcm.opplugin.computing;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.common.enums.BizRuleRunStatusEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.computing.BizRuleConfigFormulaHelper;

public class BizRuleConfigSaveOp extends AbstractOperationServicePlugIn {
    public static final Log logger = LogFactory.getLog(BizRuleConfigSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BizRuleSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] bizRules = e.getDataEntities();
        long currentTime = System.currentTimeMillis();
        String userId = RequestContext.get().getUserId();
        for (DynamicObject bizRule : bizRules) {
            bizRule.set("modifytime", currentTime);
            bizRule.set("modifier", userId);
            QFilter filter = new QFilter("processcatalog", "=", bizRule.get("processcatalog.id"));
            filter.and("deletestatus", "=", false);
            DynamicObjectCollection collection = QueryServiceHelper.query(
                "bcm_bizruleentity", "id, catalog, processcatalog", new QFilter[] {filter});
            // A new rule (id 0) goes after the non-deleted rules of its process catalog and the
            // sequence is stored as text: with 3 such rules it gets "4".
            if (bizRule.getLong("id") == 0L) {
                bizRule.set("executeseq", "" + (collection.size() + 1));
            }
            bizRule.set("deletestatus", false);
            String script = BizRuleConfigFormulaHelper.buildScript(bizRule);

            // With more than one entry row, the script is wrapped in beginBatch(); and endBatch();
            // before the grammar check, so both the check and the stored debug text include the
            // wrapper.
            if (bizRule.getDynamicObjectCollection("entryentity").size() > 1) {
                StringBuilder builder = new StringBuilder("beginBatch();\r\n");
                script = builder.append(script).append("\r\nendBatch();").toString();
            }

            // A grammar error, or a missing allocation process below, throws and ends the loop, so
            // rules after the failing one in this batch are not processed.
            String msg = BizRuleUtil.checkScriptGrammar(script);
            if (StringUtils.isNotEmpty(msg)) {
                logger.info("---可视化业务规则-----脚本拼接错误："+script);
                throw new KDBizException(String.format(ResManager.loadKDString("业务规则错误:%s", "BizRuleConfigSaveOp_4", "fi-bcm-opplugin"), msg));
            }
            if (BizRuleUtil.checkAllProcessBeforeSave(bizRule.getBoolean("iscommon"),
                bizRule.getString("alloprocessid"), bizRule.getString("alloprocessname"))) {
                throw new KDBizException(ResManager.loadKDString("请选择分配过程",
                    "BizRuleConfigSaveOp_5", "fi-bcm-opplugin"));
            }
            // The old script is read from debug before it is overwritten below; if the script is
            // unchanged, a committed rule keeps its status.
            if (bizRule.getInt("runstatus") == BizRuleRunStatusEnum.COMMITED.getIndex()) {
                if (!script.equals(bizRule.get("debug"))) {
                    bizRule.set("runstatus", BizRuleRunStatusEnum.MODIFIED.getIndex());
                }
            }
            bizRule.set("debug", script);
        }

    }
}
