/*
 * Prepares dependent data when an integration scheme is saved and registers ISSchemeSaveValidator.
 * Dimension data is inserted for schemes built on an extended model, and mapping-rule form data
 * for schemes with a source and a target.
 */
package kd.fi.bcm.opplugin.integration;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.mapping.ExtendDim4ISSchemeService;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MappingService;

/**
 * <li>功能描述：集成方案新增之后，导入流程</li>
 *
 */
public class ISSchemeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject schemeDy = e.getDataEntities()[0];
        String tableName = schemeDy.getString("extendstable");
        // Upper-casing with Locale.ENGLISH keeps the result independent of the server locale, and
        // the duplicate check compares against that form.
        String realTableName = tableName.toUpperCase(Locale.ENGLISH);
        QFilter qf = new QFilter("extendstable", "=", realTableName);
        // Dimension data is inserted only when the scheme has an extended model, its id is not yet
        // in bcm_isscheme, and no saved scheme already uses the same extends table.
        if (schemeDy.getDynamicObject("extendsmodel") != null && !QueryServiceHelper
                .exists("bcm_isscheme", schemeDy.get("id"))
                && !QueryServiceHelper.exists("bcm_isscheme", qf.toArray())) {
            ExtendDim4ISSchemeService extendService = new ExtendDim4ISSchemeService(schemeDy);
            extendService.insertDimPerData();
        }
    }


    /**
     * 方案保存后预置成员映射规则的表单数据
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject d : dataEntities) {
            // 处理映射规则表单预制数据
            // 校验该方案是否同步过表单数据
            if (!QueryServiceHelper.exists("bcm_isbaseentlist",
                    QFilter.of("scheme = ?", new Object[]{d.getPkValue()}).toArray()) && d.getDynamicObject("issrc") != null
                    && d.getDynamicObject("istarg") != null && d.getDynamicObject("extendsmodel") == null) {

                // Source and target each prepare their entity data before MappingService inserts
                // the preset dimension data.
                MappingContext context = new MappingContext(d);
                context.getSource().preOutEntityData(d);
                context.getTarget().preOutEntityData(d);
                MappingService service = new MappingService(d, true);
                service.insertDimPreData();
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ISSchemeSaveValidator());
    }
}
