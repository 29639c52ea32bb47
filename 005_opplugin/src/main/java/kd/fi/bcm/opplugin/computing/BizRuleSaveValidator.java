/*
 * Rejects business rules whose required fields are missing or invalid, or whose number or name
 * another non-deleted rule of the same model already uses. validate runs checkRequiredField first
 * and queries for duplicates only when that passes. Each problem becomes one message attached to
 * that entity.
 */
package kd.fi.bcm.opplugin.computing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;

public class BizRuleSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // msgFlag encodes the outcome: 0 none, 1 duplicate number, 2 duplicate name, 3 both, 4 a
        // required-field failure; only a nonzero value produces a message.
        int msgFlag = 0;
        StringBuilder msg = new StringBuilder();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Both are reset for each entity so that one rule's message never carries into the
            // next.
            msgFlag = 0;
            msg.setLength(0);
            // Each entity is validated, and any message is attached to that entity.
            DynamicObject dyObj = dataEntity.getDataEntity();
            String number = dyObj.get("number").toString();
            String name = dyObj.get("name").toString();
            String result = checkRequiredField(dyObj);
            if (StringUtils.isNotEmpty(result)) {
                msgFlag = 4;
                msg.append(result);
            } else {
                // Duplicates are searched only within the same model, leaving out this rule by its
                // id and any rule whose deletestatus is true.
                long id = Long.parseLong(dyObj.get("id").toString());
                long modelId = dyObj.getLong("model.id");
                QFilter filter1 = new QFilter("number", "=", number);
                QFilter filter2 = new QFilter("name", "=", name);
                QFilter filter3 = new QFilter("model", "=", modelId);
                QFilter filter4 = new QFilter("id", "!=", id);
                QFilter filter5 = new QFilter("deletestatus", "!=", true);
                // The prefix is appended before it is known whether a duplicate exists, but it is
                // reported only when msgFlag ends nonzero.
                msg.append(ResManager.loadKDString("保存失败，", "BizRuleSaveValidator_0", "fi-bcm-opplugin"));


                boolean numberFlag = QueryServiceHelper.exists("bcm_bizruleentity", new QFilter[]{filter1, filter3, filter4, filter5});
                if(numberFlag){
                    msgFlag = 1;
                }
                boolean nameFlag = QueryServiceHelper.exists("bcm_bizruleentity", new QFilter[]{filter2, filter3, filter4, filter5});
                if(nameFlag){
                    // Adding rather than assigning lets the switch tell the cases apart: both
                    // duplicates give 1 + 2 = 3.
                    msgFlag += 2;
                }
                switch ((msgFlag)) {
                    case 1: {
                        msg.append(ResManager.loadKDString("编码重复。", "BizRuleSaveValidator_1", "fi-bcm-opplugin"));
                        break;
                    }
                    case 2: {
                        msg.append(ResManager.loadKDString("名称重复。", "BizRuleSaveValidator_2", "fi-bcm-opplugin"));
                        break;
                    }
                    case 3: {
                        msg.append(ResManager.loadKDString("编码和名称重复。", "BizRuleSaveValidator_3", "fi-bcm-opplugin"));
                    }
                }
            }
            if(msgFlag != 0){
                this.addMessage(dataEntity, msg.toString());
            }
        }
    }

    /**
     * Returns the first failing check, in the order number empty, number format, name, priority,
     * execution type, or an empty string when all pass. The format message is computed even for an
     * empty number, but the empty-number message wins.
     */
    private String checkRequiredField(DynamicObject dyObj) {
        String number = dyObj.get("number").toString();
        String name = dyObj.get("name").toString();
        String msg = BizRuleUtil.validBizRuleNumber(number) ;
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码不能为空。", "BizRuleSaveValidator_5", "fi-bcm-opplugin");
        } else if (!StringUtils.isEmpty(msg)) {
            return msg;
        } else if (StringUtils.isEmpty(name)) {
            return ResManager.loadKDString("名称不能为空。", "BizRuleSaveValidator_6", "fi-bcm-opplugin");
        } else if (dyObj.get("priority") == null || StringUtils.isEmpty(dyObj.getString("priority"))) {
            return ResManager.loadKDString("执行优先级不能为空。", "BizRuleSaveValidator_7", "fi-bcm-opplugin");
        } else if (StringUtils.isEmpty(dyObj.getString("executetype"))) {
            return ResManager.loadKDString("执行类型不能为空。", "BizRuleSaveValidator_8", "fi-bcm-opplugin");
        } else {
            return "";
        }
    }

}
