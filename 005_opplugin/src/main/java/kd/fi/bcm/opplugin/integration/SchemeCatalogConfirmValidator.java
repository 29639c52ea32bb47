/*
 * Validates a scheme catalog on confirm, examining only the first data entity. The checks run in a
 * fixed order: number present, name present, number format, then duplicates within the same model.
 * Each of the first three checks returns as soon as it fails, so at most one message is added.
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

public class SchemeCatalogConfirmValidator extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Any entities after the first are not examined.
        DynamicObject dyObj = dataEntities[0].getDataEntity();
        String number = dyObj.get("number").toString();
        if(StringUtils.isEmpty(number)){
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString("编码不能为空", "SchemeCatalogConfirmValidator_0", "fi-bcm-opplugin"));
            return;
        }

        String name = dyObj.get("name").toString();
        if(StringUtils.isEmpty(name)){
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString("名称不能为空", "SchemeCatalogConfirmValidator_1", "fi-bcm-opplugin"));
            return;
        }

        //编码只能包含数字,字母和下划线
        String regEx="[A-Za-z0-9_]+";
        Pattern p=Pattern.compile(regEx);
        Matcher m=p.matcher(number);
        if(!m.matches()){
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符", "SchemeCatalogConfirmValidator_2", "fi-bcm-opplugin"));
            return;
        }

        Long id = dyObj.getLong("id");
        DynamicObject model = (DynamicObject) dyObj.get("model");
        //编码和体系重复
        QFilter filter1 = new QFilter("number", "=", number);
        //名称和体系重复
        QFilter filter2 = new QFilter("name", "=", name);
        QFilter filter3 = new QFilter("model", "=", model.getLong("id"));
        QFilter filter4 = new QFilter("id", "!=", id);
        StringBuilder msg = new StringBuilder();
        // An id that already exists in storage marks the record as an edit. The duplicate-number
        // query runs only for new records, so an edit never reports a duplicate number. Because of
        // this, that query does not need to exclude the record's own id.
        boolean isEdit = QueryServiceHelper.exists(this.getEntityKey(), id);
        boolean numberFlag = false;
        if(!isEdit){
            numberFlag = QueryServiceHelper.exists(this.getEntityKey(), new QFilter[]{
                    filter1,filter3});
        }
        // The name query adds the not-own-id filter, so that an edited record keeps its name
        // without matching itself.
        boolean nameFlag = QueryServiceHelper.exists(this.getEntityKey(), new QFilter[]{
                filter2,filter3,filter4});
        // When both the number and the name clash, a single combined message replaces the two
        // separate ones.
        if(nameFlag && numberFlag){ //都重复
            msg.append(ResManager.loadKDString("“编码”、“名称”重复。", "SchemeCatalogConfirmValidator_5", "fi-bcm-opplugin"));
        }
        else if(numberFlag){
            msg.append(ResManager.loadKDString("“编码”重复。", "SchemeCatalogConfirmValidator_3", "fi-bcm-opplugin"));
        }
        else if(nameFlag){
            msg.append(ResManager.loadKDString("“名称”重复。", "SchemeCatalogConfirmValidator_4", "fi-bcm-opplugin"));
        }
        if(msg.length() > 0){
            this.addErrorMessage(dataEntities[0], msg.toString());
        }
    }

    /**
     * The key named here is the entity used for every existence query in validate.
     */
    public String getEntityKey() {
        return "bcm_schemecatalog";
    }
}
