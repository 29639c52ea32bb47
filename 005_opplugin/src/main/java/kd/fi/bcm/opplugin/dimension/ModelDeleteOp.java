/*
 * Deletes consolidation models after its validator has blocked models that already have reports or
 * that the user may not delete. Inside the transaction every model id is recorded first, so the
 * datasource check can ignore models in the same batch. Each model then releases its datasource
 * quote when no other model still uses it and has its OLAP cube dropped if one exists, and the
 * data of all models is cleared in one call. After the transaction, each model's permissions and
 * user roles are removed and the permission cache is cleared. The public member and dimension
 * helpers are not called from this class's event handlers.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.datasource.DatasourceHelper;
import kd.fi.bcm.business.dimension.util.ModelDataClearUtils;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 模型删除
 */
public class ModelDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * Primary keys of every model in the current delete; reset at the start of each transaction
     * and read by queryIsQuote.
     */
    private final List<Object> deletingModelIds = new ArrayList<>(10);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ModelDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dys = e.getDataEntities();
        List<Object> modelpkids = new ArrayList<>(10);
        // All ids must be gathered before the loop below: if models A and B share datasource D,
        // then while A is processed B is already excluded, so D's quote is released and is not
        // held by a model that is being deleted.
        deletingModelIds.clear();
        for (DynamicObject dy : dys) {
            deletingModelIds.add(dy.getPkValue());
        }
        for (DynamicObject dy : dys) {
            // The primary key is cast to long, so it must be a Long.
            long modelId = (long) dy.getPkValue();
            modelpkids.add(modelId);
            String modelNumber = dy.getString("number");
            Long datasource = dy.getLong("datasource.id");

            queryIsQuote(datasource);

            if (OlapServiceHelper.isExistCube(modelNumber)) {
                /*立方销毁*/
                OlapServiceHelper.dropCubeSchemes(modelNumber);


            }
        }
        if (modelpkids != null && !modelpkids.isEmpty()) {
            // Data of all models is cleared in one call, after every cube has been dropped.
            ModelDataClearUtils.clearModels(modelpkids.toArray());
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> filedkey = e.getFieldKeys();
        // These fields must be loaded for beginOperationTransaction to read number and
        // datasource.id.
        filedkey.add("number");
        filedkey.add("datasource");
        filedkey.add("reporttype");
    }

    /**
     * A datasource still used by a model outside this delete keeps its quote. Only the last model
     * using it releases it.
     */
    private void queryIsQuote(Long datasource) {
        QFilter qf1 = new QFilter("id", "not in", deletingModelIds);
        QFilter qf2 = new QFilter("datasource", "=", datasource);
        boolean exist = QueryServiceHelper.exists("bcm_model", new QFilter[]{qf1, qf2});
        if (!exist) {
            DatasourceHelper.deletedataSourceQuote(datasource);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs once per deleted model after the transaction; the permission cache is cleared once
        // for each model.
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();

        if (dys != null) {
            for (DynamicObject dy : dys) {
                String modelId = dy.getPkValue().toString();
                Long model = Long.valueOf(modelId);
                // 删除模型同时删除模型用户权限
                BcmFunPermissionHelper.delPermBymodelId(model);

                // 清除模型用户角色
                BcmFunPermissionHelper.delPermUserRoleByModelId(model);

                // 清缓存
                PermissionServiceHelper.clearAllCache();
            }
        }
    }

    /**
     * Returns the membermodel value of every bcm_dimension row for the model, in query order, and
     * an empty list when there are none.
     */
    public List<String> getAllMemberTree(String modelId) {
        List<String> ls = new ArrayList<>();
        QFilter filter = new QFilter("model.id", "=",
                LongUtil.toLong(modelId));
        QFilter[] filters = {filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                "bcm_dimension", "membermodel", filters, "");
        if (dcs != null && dcs.size() != 0) {
            for (DynamicObject dyo : dcs) {
                ls.add(dyo.getString("membermodel"));
            }
        }
        return ls;
    }

    public List<String> getAllMember(List<String> ls) {
        List<String> memberls = new ArrayList<>(ls.size());
        for (String memberTable : ls) {
            String memberName;
            // 如果是往来单位会计体系，则找到往来单位成员表。
            if ("bcm_icmembertree".equals(memberTable)) {
                memberName = "bcm_intercompanymember";
            } else {
                // 其他维度去掉末尾四个字符得到成员表
                memberName = memberTable.substring(0, memberTable.length() - 4);
            }
            memberls.add(memberName);
        }
        return memberls;
    }

    public void deleteOlap(String modelNumber) {
        OlapServiceHelper.dropCubeSchemes(modelNumber);
    }

    /**
     * For each entity name, queries the ids of the model's rows and deletes them; list is cleared
     * after each delete so that ids do not carry over into the next entity.
     */
    public void deleteTableAllMember(String modelId, List<String> ls) {
        List<String> list = new ArrayList<>();
        for (String form : ls) {
            QFilter filter = new QFilter("model.id", "=",
                    LongUtil.toLong(modelId));
            QFilter[] filters = {filter};
            DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), form, "id",
                    filters, "");
            if (dcs != null) {
                if (dcs.size() != 0) {
                    for (DynamicObject dc : dcs) {
                        list.add(dc.getString("id"));
                    }
                }
                Object[] pks = list.toArray();
                BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType(form), pks);
                list.clear();
            }
        }
    }

    /**
     * Deletes every bcm_dimension row of the model by id; an empty result leads to a delete call
     * with no keys.
     */
    public void deleteDimension(String modelId) {
        QFilter filter = new QFilter("model.id", "=",
                LongUtil.toLong(modelId));
        QFilter[] filters = {filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                "bcm_dimension", "id", filters, "");
        if (dcs != null) {
            List<String> list = new ArrayList<>();
            if (dcs.size() != 0) {
                for (DynamicObject dc : dcs) {
                    list.add(dc.getString("id"));
                }
            }
            Object[] pks = list.toArray();
            BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_dimension"),
                    pks);
        }
    }
}
