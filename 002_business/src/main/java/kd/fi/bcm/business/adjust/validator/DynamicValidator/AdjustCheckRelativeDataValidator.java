/*
 * Checks adjustment entries against three rules in a fixed order: shared entries may only be sent
 * back, linked entries need an audited source entry, and auto entries may only undergo operations
 * the context allows. beforeValidate runs one batch check over every entry whose sourcetype is
 * LINK and caches the result per entry id. checkLinkAdjust then reads that cache for each entry.
 * validateSingle stops at the first failed rule, so each entry gets at most one message from these
 * checks.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;

/**
 * <p>业务规则校验：共享分录、联动分录、自动分录</p>
 */
public class AdjustCheckRelativeDataValidator extends AbstractValidator {

    /**
     * Maps an adjustment id to the result of the batch source-status check; assigned in
     * beforeValidate only when at least one LINK entry is being validated.
     */
    private Map<Long, Boolean> checkSourceAdjustResult;

    @Override
    protected void beforeValidate() {
        super.beforeValidate();
        List<DynamicObject> notSourceAdjustList = getAdjustDys().stream().filter(this::isNotSource).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(notSourceAdjustList)) {
            // A fresh OperationResult is passed and never read afterwards, so users see errors
            // only through checkLinkAdjust.
            checkSourceAdjustResult = AdjustmentServiceHelper.batchCheckSourceAdjust(notSourceAdjustList, RptAdjustStatusEnum.AUDIT, new OperationResult());
        }
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // The && short-circuits: the link check runs only if the share check passed, and the auto
        // check only if both passed.
        if(checkShareAdjust(adjust) && checkLinkAdjust(adjust)) {
            checkAutoAdjust(adjust, adjustDataList);
        }
    }

    /**
     * <p>规则：自动分录只能执行允许的操作</p>
     */
    private boolean checkAutoAdjust(DynamicObject adjust, List<DynamicObject> adjustDataList){
        String sourceType = adjust.getString("sourcetype");
        // An empty sourcetype is handled the same way as AUTO.
        if (StringUtils.isEmpty(sourceType) || ElimRptAdjSourceTypeEnum.AUTO.getValue() == Integer.parseInt(sourceType)) {
            // Takes the first row whose entrysource the context does not allow for auto
            // elimination; rule-created rows get their own message, and any other row gets the
            // CM003 hint.
            Optional<DynamicObject> first = adjustDataList.stream().filter(row -> !getCtx().checkCanOperAutoElim(row.getInt("entrysource"))).findFirst();
            if (first.isPresent()) {
                if (EntrySourceEnum.RULECREATE.getValue() == first.get().getInt("entrysource"))
                    addErrorMessage(adjust, ResManager.loadKDString("不可操作规则生成的分录。", "AdjustFlowStatusValidator_1", "fi-bcm-business", new Object[0]));
                else
                    addErrorMessage(adjust,
                            ResManager.loadKDString("自动分录不可修改，请启用体系参数CM003设置后再执行打回操作。",
                                    "AdjustSaveOperation_21", "fi-bcm-business", new Object[0]));
                return false;
            }
        } else if (ElimRptAdjSourceTypeEnum.SHEETINV.getValue() == Integer.parseInt(sourceType)
                && !ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003" , ChildConfigEnum.INVAUTOCREATE.getBusinesstypevalue())) {
            // SHEETINV entries are rejected unless child parameter CM003 for the INVAUTOCREATE
            // business type is enabled for this model.
            addErrorMessage(adjust,
                    ResManager.loadKDString("自动分录不可修改，请启用体系参数CM003设置后再执行打回操作。",
                            "AdjustSaveOperation_21", "fi-bcm-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * <p>规则：共享分录只能进行打回操作</p>
     */
    private boolean checkShareAdjust(DynamicObject adjust){
        // An entry is shared if its sourcetype is SHARE or its header entrysource is SHARE or
        // SHARE_LINKAGE; any one match is enough.
        boolean isShare = ElimRptAdjSourceTypeEnum.SHARE.getValue() == adjust.getInt("sourcetype")
                || ElimHeaderSourceEnum.SHARE.getValue().equals(adjust.getString("entrysource"))
                || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjust.getString("entrysource"));
        if (!AdjustOperTypeEnum.BACKOPERATION.getOperation().equals(getOperationKey()) && isShare) {
            addErrorMessage(adjust, ResManager.loadKDString("共享分录只能进行打回操作。", "AdjustSaveOperation_20", "fi-bcm-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * <p>规则：联动分录所属源分录不是审核状态，不允许执行操作</p>
     */
    private boolean checkLinkAdjust(DynamicObject adjust){
        // The cache was filled from the same isNotSource predicate, so it is assigned whenever
        // this branch reads it; ids missing from it default to TRUE and pass.
        if(isNotSource(adjust) && !checkSourceAdjustResult.getOrDefault(adjust.getLong("id"), Boolean.TRUE).booleanValue()) {
            addErrorMessage(adjust,
                    ResManager.loadKDString("当前联动分录所属源分录不是审核状态，无法执行相应操作。",
                            "AdjustFlowStatusValidator_2", "fi-bcm-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * True only when sourcetype equals LINK.
     */
    private boolean isNotSource(DynamicObject adjust){
        return ElimRptAdjSourceTypeEnum.LINK.getValue() == adjust.getInt("sourcetype");
    }

    @Override
    protected String getValidatorKey() {
        return AdjustCheckRelativeDataValidator.class.getSimpleName();
    }
}
