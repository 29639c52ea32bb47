/*
 * Checks an investment-relation shareholding record and returns error messages, in two forms: one
 * for change records tied to a merge node and one for ratio records tied to an org unit and a
 * relation type. Each form queues checks as lambdas on an InvValidateHelper wrapping an
 * InvShareholdingValidator for the record's model, then calls doValidate on the record. The static
 * form picks extra checks from the relation type: non-direct types check that the investee sits
 * under the org node, while the direct type loads the existing direct relations for the same
 * scenario, year, period and org node. Both permission checks read a map that getPermMap caches
 * per thread and model.
 */
package kd.fi.bcm.business.invest.invratio;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.service.InvShareholdingValidator;
import kd.fi.bcm.business.invest.service.InvValidateHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Holds only static methods; the private constructor keeps it from being created.
 */
public class InvRelationScaleValidator {

    private InvRelationScaleValidator() {
    }

    /**
     * Checks a change record: required fields, the investee placed under the merge node, opening
     * and closing ratios in range, independent and distinct orgs, and the user's rights on the
     * merge and investee nodes.
     */
    public static List<String> validateDynamicStockRadio(DynamicObject dynamicObject) {
        List<String> errMessages;
        long modelId = dynamicObject.getLong("model");
        InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);
        String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationScaleValidator_0", "fi-bcm-business");
        String merge = ResManager.loadKDString("合并节点", "InvRelationScaleValidator_1", "fi-bcm-business");
        String confirmOpen = ResManager.loadKDString("确认期初持股比例", "InvRelationScaleValidator_2", "fi-bcm-business");
        String confirmShare = ResManager.loadKDString("确认期末持股比例", "InvRelationScaleValidator_3", "fi-bcm-business");
        String shareHolderPropName = ResManager.loadKDString("投资单位", "InvRelationScaleValidator_4", "fi-bcm-business");
        // The tree lookups run when the method is called, not when the queued checks run, so they
        // use whatever ids the record holds before any null check.
        IDNumberTreeNode baseTreeNode =
            MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(dynamicObject.getLong("merge")));
        // A shared member is replaced by its base node, so the child check uses the base node's
        // id.
        if (baseTreeNode.isShare()) {
            baseTreeNode = baseTreeNode.getBaseTreeNode();
        }
        Long selectedNodeId = baseTreeNode.getId();
        IDNumberTreeNode investedCompany = MemberReader.findEntityMemberById(Long.valueOf(modelId),
            Long.valueOf(dynamicObject.getLong("investeecompany")));
        // 校验规则。校验组支持链式写法.
        InvValidateHelper<DynamicObject> validate = new InvValidateHelper<>(validator)
            // 必录性校验
            .add(() -> validator.baseDataNotNull("model", ResManager.loadKDString("体系", "InvRelationScaleValidator_5", "fi-bcm-business")))
            .add(() -> validator.baseDataNotNull("scenario", ResManager.loadKDString("情景", "InvRelationScaleValidator_6", "fi-bcm-business")))
            .add(() -> validator.baseDataNotNull("year", ResManager.loadKDString("财年", "InvRelationScaleValidator_7", "fi-bcm-business")))
            .add(() -> validator.baseDataNotNull("period", ResManager.loadKDString("期间", "InvRelationScaleValidator_8", "fi-bcm-business")))
            .add(() -> validator.baseDataNotNull("merge", merge))
            .add(() -> validator.baseDataNotNull("shareholder", shareHolderPropName))
            .add(() -> validator.baseDataNotNull("investeecompany", investedCompanyPropName))
            .add(() -> validator.baseDataNotNull("invchangetype", ResManager.loadKDString("变动类型", "InvRelationScaleValidator_9", "fi-bcm-business")))
            .add(() -> validator.notNull("confirmopenscale", confirmOpen))
            .add(() -> validator.notNull("confirmsharescale", confirmShare))
            .add(() -> validator.notNull("confirmchangescale", ResManager.loadKDString("确认变动持股比例", "InvRelationScaleValidator_10", "fi-bcm-business")))
            // 被投资单位校验
            .add(() -> validator.prepareChildren(selectedNodeId).childCheckBy(investedCompany, investedCompanyPropName))

            // 股比大于0,小于100
            .add(() -> validator.ratioBetween0To100("confirmopenscale", confirmOpen))
            .add(() -> validator.ratioBetween0To100("confirmsharescale", confirmShare))

            // 权限校验
            .add(() -> validator.independentOrgIC("shareholder", shareHolderPropName))
            .add(() -> validator.independentOrgEnt("investeecompany", investedCompanyPropName))
            .add(() -> validator.notEqualsOrg("investeecompany", "shareholder"))
            // 合并节点拥有读写权限
            .add(() -> validator.entHaveReadwritePerm("merge", getPermMap(modelId), merge))
            // 被投资节点拥有权限
            .add(() -> validator.entHavePerm("investeecompany", getPermMap(modelId), investedCompanyPropName));

        // Every check queued above is applied to the same record here, and the messages they
        // produce come back as the result.
        errMessages = validate.doValidate(dynamicObject);
        return errMessages;
    }

    /**
     * Checks a ratio record. The set of checks is built in steps: a fixed required-field and
     * permission chain, then a branch on the relation type for the investee check, then a branch
     * on the numeric type for the ratio-sum check.
     */
    public static List<String> validateStaticStockRadio(DynamicObject dynamicObject) {
        List<String> errMessages;

        // Field keys are kept in locals so the lambdas and queries below use the same names.
        String minConfirmScale = "minconfirmscale";

        long modelId = dynamicObject.getLong("model");
        String invRelaType = "invrelatype";
        // The type is read as a string here, compared with the direct type's code, and later
        // parsed with Integer.parseInt while the chain is being built, before the queued notNull
        // check on it runs.
        String relaType = dynamicObject.getString(invRelaType);

        InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);
        String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationScaleValidator_0", "fi-bcm-business");
        String merge = ResManager.loadKDString("合并节点", "InvRelationScaleValidator_1", "fi-bcm-business");
        String shareHolderPropName = ResManager.loadKDString("投资单位", "InvRelationScaleValidator_4", "fi-bcm-business");

        String investedCompanyKey = "investeecompany";
        String orgUnit = "orgunit";
        String shareholder = "shareholder";
        String confirmScale = "confirmscale";

        String comfirmScalePropName = ResManager.loadKDString("确认持股比例", "InvRelationScaleValidator_12", "fi-bcm-business");

        // 校验规则。校验组支持链式写法.
        InvValidateHelper<DynamicObject> validate = new InvValidateHelper<>(validator)
            // 必录性校验
            .add(() -> validator.baseDataNotNull("model", ResManager.loadKDString("体系", "InvRelationScaleValidator_5", "fi-bcm-business")))
            .add(() -> validator.baseDataNotNull("scenario", ResManager.loadKDString("情景", "InvRelationScaleValidator_6", "fi-bcm-business")))
            .add(() -> validator.baseDataNotNull("year", ResManager.loadKDString("财年", "InvRelationScaleValidator_7", "fi-bcm-business")))
            .add(() -> validator.baseDataNotNull("period", ResManager.loadKDString("期间", "InvRelationScaleValidator_8", "fi-bcm-business")))
            .add(() -> validator.baseDataNotNull(orgUnit, merge))
            .add(() -> validator.baseDataNotNull(shareholder, shareHolderPropName))
            .add(() -> validator.baseDataNotNull(investedCompanyKey, investedCompanyPropName))
            .add(() -> validator.notNull(invRelaType, ResManager.loadKDString("股比类型", "InvRelationScaleValidator_11", "fi-bcm-business")))
            .add(() -> validator.notNull(confirmScale, comfirmScalePropName))
            .add(() -> validator.notNull(minConfirmScale, ResManager.loadKDString("少数持股比例", "InvRelationScaleValidator_13", "fi-bcm-business")))
            // 权限校验
            .add(() -> validator.independentOrgIC(shareholder, shareHolderPropName))
            .add(() -> validator.independentOrgEnt(investedCompanyKey, investedCompanyPropName))
            .add(() -> validator.notEqualsOrg(investedCompanyKey, shareholder))
            // 合并节点拥有读写权限
            .add(() -> validator.entHaveReadwritePerm(orgUnit, getPermMap(modelId), merge))
            // 被投资节点拥有权限
            .add(() -> validator.entHavePerm(investedCompanyKey, getPermMap(modelId), investedCompanyPropName));

        // The org unit's node is used as the parent for the child check or as the org filter for
        // the direct-relation query.
        IDNumberTreeNode baseTreeNode =
            MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(dynamicObject.getLong(orgUnit)));

        IDNumberTreeNode investedCompany = MemberReader.findEntityMemberById(Long.valueOf(modelId),
            Long.valueOf(dynamicObject.getLong(investedCompanyKey)));

        // Only non-direct types swap a shared node for its base node. The direct branch filters on
        // the node's own id.
        if (!InvRelaTypeEnum.DirectRelaType.getType().equals(relaType)) {
            // 除直接股比外，其他校验组织节点的层级关系
            if (baseTreeNode.isShare()) {
                baseTreeNode = baseTreeNode.getBaseTreeNode();
            }
            Long selectedNodeId = baseTreeNode.getId();
            // 被投资单位校验
            validate.add(() -> validator.prepareChildren(selectedNodeId).childCheckBy(investedCompany, investedCompanyPropName));
        } else {
            // The scenario, year and period ids limit the query to the record's own period.
            long sceneId = dynamicObject.getLong("scenario");
            long yearId = dynamicObject.getLong("year");
            long periodId = dynamicObject.getLong("period");
            // isdelete "0" leaves deleted rows out. The model and direct-type conditions are added
            // inside queryAllDirectRela.
            QFBuilder qfBuilder =
                new QFBuilder("scenario", "=", sceneId).and("year", "=", yearId).and("period", "=", periodId)
                    .and("isdelete", "=", "0").and(orgUnit, "=", baseTreeNode.getId());
            // 查询同一组织节点下已有的直接股比关系，用于校验被投资单位
            DynamicObjectCollection directRelaDys = queryAllDirectRela(qfBuilder, modelId);
            // The query has already run above, outside the lambda, so its rows are fixed before
            // doValidate and passed in whole.
            validate.add(() -> validator.validateDirectInvestee(directRelaDys, shareholder, investedCompanyKey));
        }

        // Types below 3 check confirm plus minority together. For example, confirmscale 60 and
        // minconfirmscale 30 give the sum 90 that the check weighs against 100, and confirmscale
        // is checked for null a second time.
        if (Integer.parseInt(relaType) < 3) {
            validate.add(() -> validator.stockRadioSumLessThen100(ResManager.loadKDString("确认持股比例+少数持股比例",
                    "InvRelationScaleValidator_14", "fi-bcm-business"), confirmScale, minConfirmScale))
                .add(() -> validator.notNull(confirmScale, comfirmScalePropName));
        } else {
            // Types 3 and above pass only the minority ratio to the sum check.
            validate.add(() -> validator.stockRadioSumLessThen100(ResManager.loadKDString("持股比例",
                    "InvRelationScaleValidator_15", "fi-bcm-business"), minConfirmScale));
        }

        errMessages = validate.doValidate(dynamicObject);
        return errMessages;

    }

    /**
     * Adds the model and direct-type conditions to the caller's builder, which changes that
     * builder, then loads investee number, shareholder number and confirm scale for each matching
     * relation.
     */
    private static DynamicObjectCollection queryAllDirectRela(QFBuilder qfBuilder, long modelId) {
        qfBuilder.and("model", "=", modelId).and("invrelatype", "=", InvRelaTypeEnum.DirectRelaType.getType());
        return QueryServiceHelper.query("bcm_invrelation",
            "investeecompany.number,shareholder.number,confirmscale", qfBuilder.toArray());
    }

    /**
     * The map is cached in ThreadCache under a key holding the model id, so every call for the
     * same model in one thread reuses the first result, including both permission checks in one
     * chain. If the model is in the user's limited model list, an empty map is returned. Otherwise
     * the entity-dimension member rights for this model are loaded.
     */
    private static Map<String, Integer> getPermMap(long modelId) {
        return (Map<String, Integer>) ThreadCache.get("InvRelationScaleValidator.getPermMap" + modelId, () -> {
            Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
            if (modelIds.contains(modelId)) {
                return Collections.emptyMap();
            } else {
                // 获取权限节点
                long dimensionId = queryDimensionId(modelId, PresetConstant.ENTITY_DIM);
                Map<Long, Integer> permMap =
                    MemberPermHelper.getMemberPermission("bcm_entitymembertree", dimensionId, modelId);
                Map<String, Integer> stringIntegerMap = new HashMap<>();
                // Member ids are turned into string keys for the validator, so an entry 1001L→2
                // becomes "1001"→2.
                permMap.forEach((k, v) -> stringIntegerMap.put(String.valueOf(k), v));
                return stringIntegerMap;
            }
        });
    }

    /**
     * Looks up a dimension's id by its number within the model through MemberReader.
     */
    private static long queryDimensionId(Object modelid, String dimNum) {
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelid));
        filter.and("number", "=", dimNum);
        Long dimensionId = MemberReader.getDimensionIdByNum(LongUtil.toLong(modelid), dimNum);
        // A missing dimension gives 0 instead of null, so the unboxing to long cannot fail.
        return dimensionId == null ? 0 : dimensionId;
    }

}
