/*
 * Validates each scheme record on confirm. The required fields are checked first, then the number
 * format, then that a model is set, and finally that the number is unique within that model for
 * records not yet stored. A failed format, model or duplicate check returns from validate at once.
 */
package kd.fi.bcm.opplugin.integration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class SchemeInfoConfirmValidator extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String number = dynamicObject.getString("number");
            // This is an else-if chain, so each record reports at most one missing required field:
            // the first one in the order number, name, source system, target system.
            if(StringUtils.isEmpty(number)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("方案编码不能为空", "SchemeInfoConfirmValidator_0", "fi-bcm-opplugin"));
            }
            else if(StringUtils.isEmpty(dynamicObject.getString("name"))){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("方案名称不能为空", "SchemeInfoConfirmValidator_1", "fi-bcm-opplugin"));
            }
            else if(StringUtils.isEmpty(dynamicObject.getString("sourcedatasys"))){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("数据源系统不能为空", "SchemeInfoConfirmValidator_2", "fi-bcm-opplugin"));
            }
            else if(StringUtils.isEmpty(dynamicObject.getString("targetdatasys"))){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("数据目标系统不能为空", "SchemeInfoConfirmValidator_3", "fi-bcm-opplugin"));
            }

            //编码只能包含数字,字母和下划线
            String regEx="[A-Za-z0-9_]+";
            Pattern p=Pattern.compile(regEx);
            Matcher m=p.matcher(number);
            if(!m.matches()){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符", "SchemeInfoConfirmValidator_4", "fi-bcm-opplugin"));
                return;
            }

            QFilter qcfnumber = new QFilter("number", "=", number);
            DynamicObject model = (DynamicObject) dynamicObject.get("model");

            if (model == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("体系不能为空", "SchemeInfoConfirmValidator_5", "fi-bcm-opplugin"));
                return;
            }

            QFilter filtermodel = new QFilter("model", "=",model.getLong("id"));

            // A primary key already present in storage marks the record as an edit. In that case
            // the duplicate-number check is skipped, and the record's own stored row is not
            // counted as a clash.
            boolean isEdit = QueryServiceHelper.exists("bcm_schemeentity", dynamicObject.getPkValue());
            if (!isEdit && QueryServiceHelper.exists("bcm_schemeentity", new QFilter[] {qcfnumber, filtermodel})) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在相同的编码", "SchemeInfoConfirmValidator_6", "fi-bcm-opplugin"));
                return;
            }
        }
    }
}
