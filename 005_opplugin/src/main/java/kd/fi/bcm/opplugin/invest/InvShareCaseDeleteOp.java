/*
 * Delete operation for share cases. It tells the base-data delete validator to ignore references
 * from three share-relation entities. It also adds a validator that reports share cases the user
 * cannot write, and investee companies the user lacks write permission on. Inside the transaction
 * it deletes the related rows from those three entities. It then deletes the permission-class
 * record of the first case.
 */
package kd.fi.bcm.opplugin.invest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.helper.InvShareCaseHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

public class InvShareCaseDeleteOp extends AbstractOperationServicePlugIn {

    private static final String CUR_APP = "fi-bcm-opplugin";
    /**
     * These three entity ids are both ignored as references during validation and deleted in
     * beginOperationTransaction, so the two lists must stay in step.
     */
    private static String[] ignoreRefEntityIds = {"bcm_invsharerela", "bcm_invsharerela_report", "bcm_invstructuretable"};


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        // Each BaseDataDeleteValidator gets the comma-joined ids as "ignorerefentityids". Rows in
        // those entities that point at a case are then left for beginOperationTransaction to
        // remove.
        validators.stream().filter(BaseDataDeleteValidator.class::isInstance).forEach(validator -> validator.getOption().setVariableValue("ignorerefentityids", String.join(",", ignoreRefEntityIds)));
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Assumes at least one record. The model of the first record stands for the whole
                // batch.
                ExtendedDataEntity entity = dataEntities[0];
                DynamicObject invShareCaseDy = entity.getDataEntity();
                long modelId = getModelIdBy(invShareCaseDy);

                Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
                // When the model is in the set returned for the current user, the batch skips both
                // permission checks.
                if (modelIds.contains(modelId)) return;

                // Keyed by case id. deleteIds is a live keySet view, so removing an id from it
                // also drops that entry from entityMap.
                Map<Long, ExtendedDataEntity> entityMap = Arrays.stream(dataEntities).collect(Collectors.toMap(el -> el.getDataEntity().getLong("id"), el -> el));
                Set<Long> deleteIds = entityMap.keySet();
                // Order matters: read-only cases are removed from deleteIds first. They then get
                // only the "no write permission" message and are left out of the investee query.
                shareCaseReadWriteCheck(deleteIds, entityMap);
                investedCompanyReadWriteCheck(modelId, deleteIds, entityMap);
            }

            // Checks the share relations of the remaining cases. Each investee company is reported
            // at most once per case when its id is missing from the user's write-permitted entity
            // members.
            private void investedCompanyReadWriteCheck(long modelId, Set<Long> deleteIds, Map<Long, ExtendedDataEntity> entityMap) {
                long dimensionId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.ENTITY_DIM);
                Set<Long> writePermOrgIds = MemberPermHelper.getWritePermissionIds("bcm_entitymembertree", dimensionId, modelId);
                QFBuilder qfBuilder = InvShareRelaService.getQFilter(modelId, deleteIds);
                String selectProperties = String.join(",", "investeecompany", "sharecase");
                DynamicObject[] query = InvShareRelaService.loadInvShareRela(selectProperties, qfBuilder);

                // Maps each case id to the investee numbers already seen for it.
                Map<Long, Set<String>> distinctSet = new HashMap<>(deleteIds.size());
                for (DynamicObject dyn : query) {
                    DynamicObject shareCaseDy = dyn.getDynamicObject("sharecase");
                    long currentRowId = shareCaseDy.getLong("id");

                    DynamicObject orgDy = dyn.getDynamicObject("investeecompany");
                    long orgId = orgDy.getLong("id");
                    String orgNumber = orgDy.getString("number");

                    Set<String> orgSet = distinctSet.computeIfAbsent(currentRowId, k -> new HashSet<>(16));
                    //股权关系被投单位%1$s %2$s无写入权限，不能删除。
                    if (orgSet.add(orgNumber) && !writePermOrgIds.contains(orgId)) {
                        String content = ResManager.loadKDString("股权关系被投单位%1$s %2$s无写入权限，不能删除。", "InvShareCaseDeleteOp_1", CUR_APP);
                        ExtendedDataEntity dataEntity = entityMap.get(currentRowId);
                        addErrorMessage(dataEntity, String.format(content, orgNumber, orgDy.getString("name")));
                    }
                }
            }

            // Loads the selected cases, flags each read-only one with an error, and removes it
            // from the set.
            private void shareCaseReadWriteCheck(Set<Long> deleteIds, Map<Long, ExtendedDataEntity> entityMap) {
                DynamicObjectCollection invShareCaseDys = InvShareCaseHelper.queryBy(deleteIds);
                List<InvShareCase> invShareCases = InvShareCase.genEntityBy(invShareCaseDys);
                invShareCases.stream().filter(invShareCase -> InvShareCaseHelper.isReadOnly(invShareCase)).forEach(invShareCase -> {
                    ExtendedDataEntity dataEntity = entityMap.get(invShareCase.getId());
                    //无股权方案写入权限
                    addErrorMessage(dataEntity, ResManager.loadKDString("无股权方案写入权限。", "InvShareCaseDeleteOp_0", CUR_APP));
                    deleteIds.remove(invShareCase.getId());
                });
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject invShareCaseDy = dataEntities[0];
        // The first case is reloaded by its primary key to get the model. All selected ids are
        // then filtered under that model.
        InvShareCase invShareCase = InvShareCaseHelper.getInvShareCaseById(ConvertUtil.convertObjToLong(invShareCaseDy.getPkValue()));
        long modelId = invShareCase.getModelId();
        Set<Long> deleteIds = Arrays.stream(dataEntities)
                .map(el -> el.getLong("id")).collect(Collectors.toSet());
        QFBuilder qfBuilder = InvShareRelaService.getQFilter(modelId, deleteIds);
        QFilter[] qFilters = qfBuilder.toArray();
        // The same filter is applied to all three entities that the validator was told to ignore.
        BusinessDataWriter.delete("bcm_invsharerela", qFilters);
        BusinessDataWriter.delete("bcm_invsharerela_report", qFilters);
        BusinessDataWriter.delete("bcm_invstructuretable", qFilters);

        /* 删除模型数据权限的数据 */
        DynamicObject dynamicObject = invShareCase.getDynamicObject();
        // Looked up for the first case only. When it returns null, no permission-class record is
        // deleted.
        DynamicObject entity = PermClassEntityHelper.getPermissionClassEntity(dynamicObject);
        if (Objects.nonNull(entity)) {
            DeleteServiceHelper.delete(entity.getDynamicObjectType(), new Object[] { entity.getPkValue() });
        }


    }

    /**
     * Reads the model from a wrapper built on the record passed in, without reloading the case
     * from the database.
     */
    private long getModelIdBy(DynamicObject invShareCaseDy) {
        InvShareCase invShareCase = InvShareCase.genEntityBy(invShareCaseDy);
        return invShareCase.getModelId();
    }

}
