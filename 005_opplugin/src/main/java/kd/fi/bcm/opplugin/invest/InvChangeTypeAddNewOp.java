/*
 * Operation plugin for adding change-type templates. Its validator checks each record's number
 * against the number rule and against the system default numbers. Records that fail get error
 * messages attached. After the transaction, endOperationTransaction maps every record's number to
 * its name and passes the map to the relation-type helper, under the model of the first record.
 */
package kd.fi.bcm.opplugin.invest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.changecase.InvChangeTypeServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.util.BCMNumberRule;

/**
 * 变动类型模板-新增方案操作插件
 */
public class InvChangeTypeAddNewOp extends AbstractOperationServicePlugIn {
    private static final String CUR_APP = "fi-bcm-opplugin";
    private static final String NUMBER = "number";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();

        // Numbers come from every record in the batch; the list is empty only when the operation
        // carries no records.
        List<String> numbers = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getString(NUMBER)).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if two records in one batch share a
        // number, so numbers in a batch must be distinct.
        Map<String, Object> number2Name = Arrays.stream(e.getDataEntities()).collect(Collectors.toMap(t -> t.getString(NUMBER), t -> t.get("name")));
        if (!numbers.isEmpty()){
            // The model is read from the first record only, and the whole number-to-name map is
            // added under that single model id.
            long modelId = dataEntities[0].getLong("model.id");
            //在关联关系对应的类型中新增对应类型
            InvRelationTypeHelper.addRelationType(modelId, number2Name);
        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Anonymous validator: every record is checked on its own, and errors are attached to that
        // record rather than to the batch.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    this.numberRule(dataEntity);
                }
            }

            // A null or empty number skips both checks, so a blank number raises no error here.
            private void numberRule(ExtendedDataEntity dataEntity) {
                DynamicObject dy = dataEntity.getDataEntity();
                String number = dy.getString("number");
                if (StringUtils.isNotEmpty(number)) {
                    // The rule check and the default-number check are independent. A number that
                    // fails both gets two messages.
                    if (!BCMNumberRule.checkNumber(number)) {
                        // 保存时编码重新校验下
                        // 模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可" +
                                "以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "TemplateBaseInfoConfirmValidator_00", CUR_APP));
                    }

                    if (InvChangeTypeServiceHelper.isDefaultNumber(number)){
                        //%1$s为系统默认编码,操作失败。
                        String msg = ResManager.loadKDString("%1$s为系统默认编码,操作失败。", "TemplateBaseInfoConfirmValidator_01", CUR_APP);
                        // The %1$s placeholder is filled with the offending number itself.
                        this.addErrorMessage(dataEntity, String.format(msg, number));
                    }
                }
            }
        });
    }
}
