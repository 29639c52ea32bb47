/*
 * Save operation for rule members that runs the inherited member-save flow and registers
 * RuleMemberSaveValidator. Before the transaction body it hands each entity being saved to
 * SaveDimMemberHelper.saveLog. The two type getters return the entity names bcm_rulemember and
 * bcm_rulemembertree.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.bcm.business.log.SaveDimMemberHelper;

/**
 * 规则成员保存
 *
 */

public class RuleMemberSaveOp extends DimensionMemberSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // super.onAddValidators is not called, so the base class's validator hook does not run for
        // this operation.
        e.addValidator(new RuleMemberSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Runs after the base step and covers every entity in the batch, not just the first.
        DynamicObject[] dys = e.getDataEntities();
        for (DynamicObject dy : dys) {
            SaveDimMemberHelper.saveLog(dy);
        }


    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public String getModelType() {
        return "bcm_rulemember";
    }
    @Override
    public String getTreeModelType(){
        return "bcm_rulemembertree";
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }
}
