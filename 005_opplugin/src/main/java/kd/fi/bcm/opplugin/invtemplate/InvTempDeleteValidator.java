/*
 * Blocks deleting an elimination template while any bcm_invrelation record whose isdelete is '0'
 * still points at it through "invelimtemplate.fbasedataid_id". It acts only when the operate key
 * is "delete", and it runs one existence query per entity.
 */
package kd.fi.bcm.opplugin.invtemplate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * description: 删除模板时校验
 *  如果模板已被关联，不能删除
 */
public class InvTempDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = getDataEntities();
        String operateKey = this.getOperateKey();
        // For any other operate key the validator adds no messages.
        if("delete".equals(operateKey)){
            for(int i= 0;i<dataEntities.length;i++){
                DynamicObject dot = dataEntities[i].getDataEntity();
                Long tempId = dot.getLong("id");
                //没有被删除的
                QFilter isDeleteQf = new QFilter("isdelete", "=", '0');
                QFilter templateQf = new QFilter("invelimtemplate.fbasedataid_id","=",tempId);
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add(isDeleteQf).add(templateQf);
                // Only checks whether a matching relation exists; no rows are loaded.
                boolean exists = QueryServiceHelper.exists("bcm_invrelation", qfBuilder.toArray());
                if (exists){
                    // The error is attached to this entity only, and the loop goes on to check the
                    // remaining entities.
                    addMessage(dataEntities[i],ResManager.loadKDString("模板已关联，不能删除。","InvTempDeleteValidator_0","fi-bcm-opplugin"), ErrorLevel.Error);
                }
            }

        }
    }
}
