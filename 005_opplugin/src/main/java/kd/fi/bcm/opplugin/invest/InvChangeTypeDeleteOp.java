/*
 * Before the delete transaction runs, collects the numbers of all records being deleted and has
 * the relation-type helper remove those types from the relations.
 */
package kd.fi.bcm.opplugin.invest;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;

/**
 * 变动类型模板-删除方案操作插件
 */
public class InvChangeTypeDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();

        List<String> numbers = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getString("number")).collect(Collectors.toList());
        if (!numbers.isEmpty()){
            // Only the first record's id is passed, but it goes together with the numbers of all
            // deleted records.
            long changeTypeId = dataEntities[0].getLong("id");
            //在关联关系对应的类型中删除对应类型
            InvRelationTypeHelper.deleteRelationType(changeTypeId, numbers);
        }

    }
}
