/*
 * Before a business rule is saved, trims its name, stamps modifier and modify time, clears its
 * delete flag and, for a new rule, sets its execution sequence; BizRuleSaveValidator is registered
 * as the validator.
 */
package kd.fi.bcm.opplugin.computing;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizRuleSaveOp extends AbstractOperationServicePlugIn {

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
            bizRule.set("name",bizRule.getString("name").trim());
            bizRule.set("modifier", userId);
            QFilter filter = new QFilter("processcatalog", "=", bizRule.get("processcatalog.id"));
            filter.and("deletestatus", "=", false);
            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_bizruleentity", "id, catalog, processcatalog", new QFilter[]{filter});
            // A new rule (id 0) is placed after the non-deleted rules of the same process catalog,
            // stored as a number: with 2 such rules executeseq becomes 3.
            if (bizRule.getLong("id") == 0L) {
                bizRule.set("executeseq", collection.size() + 1);
            }
            bizRule.set("deletestatus", false);
        }

    }


}
