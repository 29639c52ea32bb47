/*
 * Fills audit fields, rejects duplicate numbers and writes an operation log when an integration
 * scheme's import mode is saved, then links a newly added mode to its scheme. Both callbacks
 * process only the first data entity of the operation. beforeExecuteOperationTransaction runs
 * first and can cancel the save. beginOperationTransaction then writes the link for new records
 * only.
 */
package kd.fi.bcm.opplugin.integration;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;

/**
 * 集成方案导入模板集成模式
 *
 */
public class ISImpModeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 操作执行前设置创建人、修改人等信息并写操作日志
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject integrateImpMode = e.getDataEntities()[0];
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date now = TimeServiceHelper.now();
        DynamicObject integrationscheme = integrateImpMode.getDynamicObject("scheme");
        Long modelId = null;//模型ID
        String schemeNumber = null;//方案编码
        String schemeName = null;//方案名称
        String importmode = null;//导入模式

        // Without a scheme, the model comes from the mode itself, and the scheme number and name
        // stay null, so String.format writes "null" in their places in the log text.
        if(integrationscheme == null) {
            modelId = integrateImpMode.getDynamicObject("model").getLong("id");
        } else {
            modelId = integrationscheme.getLong("model.id");
            schemeNumber = integrationscheme.getString("number");
            schemeName = integrationscheme.getString("name");
            importmode = integrateImpMode.getString("importmode");
        }
        // Loading from the database selects the edit branch, which only refreshes the modifier
        // fields; otherwise the add branch runs.
        boolean isFromDb = integrateImpMode.getDataEntityState().getFromDatabase();
        //修改
        if (isFromDb) {
            integrateImpMode.set("modifier", userId);
            integrateImpMode.set("modifydate", now);
            //写操作日志保存
            String opName = ResManager.loadKDString("修改集成模式", "ISImpModeSaveOp_0", "fi-bcm-opplugin", new Object[0]);
            String opDescription = String.format(ResManager.loadKDString("方案%1$s %2$s，修改集成模式为“%3$s”", "ISImpModeSaveOp_1",
                            "fi-bcm-opplugin", new Object[0]), schemeNumber, schemeName,
                    ISImpModeEnum.getNameByCode(importmode));
            OperationLogUtil.writeOperationLog(opName, opDescription, modelId, "bcm_isscheme");
        } else {
            //增加：判断该编码的是否存在,存在提示：编码重复
            String number = integrateImpMode.getString("number");
            // Numbers must be unique within a model: any existing bcm_isimportmode row with the
            // same model and number cancels the save with a message, before audit fields are set
            // or a log is written.
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("number", "=", number);
            DynamicObject[] modeList = BusinessDataServiceHelper.load("bcm_isimportmode", "id", new QFilter[]{qf});
            if(modeList!=null && modeList.length>0){
                this.getOperationResult().setMessage(ResManager.loadKDString("编码重复。", "AbstractRptAdjustQueryPlugin_9", "fi-bcm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // Creator and modifier fields share one user and one timestamp, so a new record starts
            // with equal created and modified values.
            integrateImpMode.set("creator", userId);
            integrateImpMode.set("modifier", userId);
            integrateImpMode.set("createdate", now);
            integrateImpMode.set("modifydate", now);
            //写操作日志保存:新增
            String opName = ResManager.loadKDString("新增集成模式", "ISImpModeSaveOp_2", "fi-bcm-opplugin", new Object[0]);
            String opDescription = String.format(ResManager.loadKDString("方案%1$s %2$s，新增集成模式为“%3$s”", "ISImpModeSaveOp_3",
                            "fi-bcm-opplugin", new Object[0]), schemeNumber, schemeName,
                    ISImpModeEnum.getNameByCode(importmode));

            OperationLogUtil.writeOperationLog(opName, opDescription, modelId, "bcm_isscheme");
        }
    }

    /**
     * 新增时将集成模式关联到方案
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject integrateImpMode = e.getDataEntities()[0];
        boolean fromDatabase = integrateImpMode.getDataEntityState().getFromDatabase();
        // For a new mode, direct SQL stores its primary key in the scheme row's import mode column
        // so the scheme refers to the mode; when the mode has no scheme, the where clause compares
        // fid with null and no row is updated.
        if(!fromDatabase) {//新增
            Object pkValue = integrateImpMode.getPkValue();
            Object schemeId = integrateImpMode.get("scheme.id");
            String sql = "update t_bcm_isscheme set fimportmodeid = ? where fid = ?";
            DB.execute(BCMConstant.DBROUTE, sql, new Object[]{pkValue, schemeId});
        }
    }
}
