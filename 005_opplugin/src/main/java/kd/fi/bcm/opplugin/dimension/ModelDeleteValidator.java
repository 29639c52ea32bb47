/*
 * Checks each model in a delete request on two independent grounds: whether report entity records
 * exist for it, and whether the current user may delete it. Failures are gathered into paired name
 * and entity lists and then turned into error messages, so one model can receive both messages.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 模型删除校验 校验当前模型是否存在报表，以及当前用户是否有删除权限
 */
public class ModelDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Names and entities are added in step, so index i of each name list matches index i of
        // its partner entity list.
        List<String> list = new ArrayList<>();
        List<ExtendedDataEntity> dyList = new ArrayList<>();
        List<String> listperm = new ArrayList<>();
        List<ExtendedDataEntity> dypermList = new ArrayList<>();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dot = dataEntities[i].getDataEntity();
            if (isExitReport(dot.getLong("id"))) {
                list.add(dot.getString("name"));
                dyList.add(dataEntities[i]);
            }
            boolean hasPerm = isHaveDeletePerm(dot.getLong("id"));
            if (!hasPerm) {
                listperm.add(dot.getString("name"));
                dypermList.add(dataEntities[i]);
            }

        }
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String message = String.format(
                        ResManager.loadKDString("%s 已经存在报表记录，删除失败。", "ModelDeleteValidator_0",
                                "fi-bcm-opplugin", new Object[0]),
                        list.get(i));
                this.addErrorMessage(dyList.get(i), message);
            }
        }
        if (listperm.size() > 0) {
            for (int i = 0; i < listperm.size(); i++) {
                String message = String.format(
                        ResManager.loadKDString("您没有 %s  体系的删除权限，删除失败。", "ModelDeleteValidator_1",
                                "fi-bcm-opplugin", new Object[0]),
                        listperm.get(i));
                this.addErrorMessage(dypermList.get(i), message);
            }
        }

    }

    /**
     * A user who is a manager of the application named by the appnumber option may always delete;
     * otherwise the user must appear in a permission entry for this model. Without appnumber, only
     * the permission entry counts.
     */
    private boolean isHaveDeletePerm(long id) {
        String appnumber = getOption().getVariableValue("appnumber");
        if (StringUtils.isNotEmpty(appnumber)) {
            ApplicationTypeEnum application = ApplicationTypeEnum.getEnumByNumber(appnumber);
            if (MemberPermHelper.isManager(application)) {
                return true;
            }
        }

        QFilter qfmodel = new QFilter("model", "=", id);
        QFilter qfuser = new QFilter("modelpermentry.eusers", "=",
                RequestContext.get().getUserId());
        DynamicObject doc = QueryServiceHelper.queryOne("bcm_modelperm", "modelpermentry.id",
                new QFilter[]{qfmodel,qfuser});
        if (doc != null) {
            return true;
        }
        return false;
    }

    private boolean isExitReport(long id) {
        QFilter filter = new QFilter("model.id", "=", id);
        QFilter[] filters = {filter};
        // Any bcm_reportentity row for the model blocks the delete.
        return QueryServiceHelper.exists("bcm_reportentity", filters);
    }

    @SuppressWarnings("unused")
    private boolean isExitTask(long id) {
        QFilter filter = new QFilter("model.id", "=", id);
        return QueryServiceHelper.exists("eb_tasklist", new QFilter[]{filter});
    }
}
