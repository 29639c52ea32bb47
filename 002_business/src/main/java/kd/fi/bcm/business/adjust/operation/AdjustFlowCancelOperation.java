/*
 * Undoes a workflow step on adjustment entries: cancel commit sets the status to SAVE, cancel
 * ratify sets it to COMMIT, and back sets it to BACK. For the back operation only, one extra
 * validator loads the entries' shared entries, checks them, and stores the ones that pass under a
 * context key. afterExcute then hands those shared entries on, clears the share-org column, writes
 * the entries back to the main data and removes linked entries. The other operations just update
 * the status of the entries that passed. The operation log is written in every case.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.CslSchemeAdjustShareHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckOperPersonValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckRelativeDataValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustFlowStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

public class AdjustFlowCancelOperation extends AdjustFlowOperation {

    /**
     * Context key: the share validator's beforeValidate writes it and afterExcute reads it.
     * Nothing is stored when the share query returns no rows.
     */
    private static final String SHARE_RECORDS_CACHE = "shareRecords";

    public AdjustFlowCancelOperation(Long modelId, List<Long> pkids, AdjustOperTypeEnum opType) {
        super(modelId, pkids, opType);
    }

    @Override
    protected void beforeExcute() {
        // Any operation type other than the three cancel types fails here.
        switch (getOperationType()) {
            case CANCELCOMITOPERATION:
                this.tarStatus = RptAdjustStatusEnum.SAVE;
                break;
            case CANCELRATIFYOPERATION:
                this.tarStatus = RptAdjustStatusEnum.COMMIT;
                break;
            case BACKOPERATION:
                this.tarStatus = RptAdjustStatusEnum.BACK;
                break;
            default:
                throw new KDBizException("only support cancel operation");
        }
    }

    /**
     * Only the back operation writes back to the main data, and this also decides which validators
     * run.
     */
    @Override
    protected boolean isSysToMDD() {
        // 当取消操作是退回时，默认需要回写
        return AdjustOperTypeEnum.BACKOPERATION == getOperationType();
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        e.setOperationKey(getOperationType().getOperation());
        e.addValidator(new AdjustFlowStatusValidator());
        e.addValidator(new AdjustCheckRelativeDataValidator());
        e.addValidator(new AdjustCheckPermValidator());
        e.addValidator(new AdjustCheckArchiveStatusValidator());
        e.addValidator(new AdjustCheckOperPersonValidator(getOperationType()));
        e.addValidator(new AdjustSceneVersionValidator());
        // 需要回写主表
        if (isSysToMDD()) {
            e.addValidator(new AdjustCheckDataSysToMDDValidator());

            // 校验共享分录：不能回写的共享分录从共享记录中剔除，并给来源分录记录错误
            e.addValidator(new AbstractValidator() {

                @Override
                protected void beforeValidate() {
                    // Loads only the ids being processed whose entrysource is "0" or "2".
                    DynamicObject[] query = BusinessDataServiceHelper.load("bcm_rptadjust", "allshareorg, process, shareentry.shareadjust,model,number,id", new QFilter("id", "in", AdjustFlowCancelOperation.this.getPkids())
                            .and("entrysource", "in", new String[] {"0",  "2"}).toArray());
                    if (query.length > 0) {
                        // Maps shared-entry id to source entry; if two sources list the same
                        // shared entry, the later one wins.
                        Map<Long, DynamicObject> share2SrcMap = Maps.newHashMap();
                        for (DynamicObject q : query) {
                            DynamicObjectCollection shareEntry = q.getDynamicObjectCollection("shareentry");
                            shareEntry.forEach(v -> {
                                DynamicObject shareAdjust = v.getDynamicObject("shareadjust");
                                if( shareAdjust!=null){
                                    share2SrcMap.put(shareAdjust.getLong("id"), q);
                                }
                            });
                        }
                        //处理共享主表
                        OperationResult tempResult = AdjustmentServiceHelper.checkAdjustByValidator(getModelId(), new ArrayList<>(share2SrcMap.keySet()),
                            e1 -> {
                                // Resets the nested result, so only errors from the two checks
                                // below are read back.
                                e1.setValidateResult(new OperationResult());// 清空校验结果
                                //只需要校验两个业务规则
                                e1.addValidator(new AdjustCheckArchiveStatusValidator());
                                e1.addValidator(new AdjustCheckDataSysToMDDValidator());
                            });

                        // 不能被回写的，主表记录消息
                        tempResult.getAllErrorInfo().stream().forEach(e1 -> {
                            // The error's pk is a shared-entry id. Removing it stops that shared
                            // entry from being processed, and the localized message is recorded on
                            // its source entry.
                            DynamicObject dy = share2SrcMap.remove(e1.getPkValue());                      //将不能回写的数据剔除
                            addErrorMessage(dy, String.format(ResManager.loadKDString("\u7684\u5171\u4eab\u5206\u5f55%s", "AdjustFlowCancelOperation_1", "fi-bcm-business", new Object[0]), e1.getMessage()));
                        });
                        // Only shared entries that passed both checks remain in the stored map.
                        getCtx().addUserObject(SHARE_RECORDS_CACHE, share2SrcMap);
                    }
                }

                @Override
                protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                }

                @Override
                protected String getValidatorKey() {
                    return "AdjustFlowCancelOpartion.ShareValidtor";
                }
            });
        }
    }

    @Override
    protected void afterExcute() {
        // With no successful ids nothing is updated and only the log is written.
        if (getOperationResult().getSuccessPkIds().size() > 0) {
            if (isSysToMDD()) {
                // Reads the map stored by the share validator's beforeValidate through the
                // operation context.
                Map<Long, DynamicObject> share2SrcMap = (Map<Long, DynamicObject>) actx.getProperty(SHARE_RECORDS_CACHE);
                // 处理共享分录
                CslSchemeAdjustShareHelper.handleShareEntry(getModelId(), getScene(), getYear(),
                        getPeriod(), share2SrcMap);

                // 改状态
                batchUpdateSrcAdjustStatus();

                // The successful ids are converted to Long for the write-back and linkage calls.
                List<Long> pks = getOperationResult().getSuccessPkIds().parallelStream().map(LongUtil::toLong).collect(Collectors.toList());

                AdjustCheckServiceHelper.doSysToMdd(getModelId(), getScene(), getYear(), getPeriod(), pks,
                    false, getRecord());
                // 联动的数据，在退回/取消发起/取消审批的时候，删除本身数据
                LinkageMappingServiceHelper.backLinkLinkageAdjust(getModelId(), getScene(), getYear(), getPeriod(), pks);
            } else {

                // Operations other than back only change the status of the successful ids.
                batchUpdateAdjustStatus(getOperationResult().getSuccessPkIds());
            }
        }
        // 操作日志
        writeOperationLog(getOperationResult(), getModelId(), getPkids(), this.tarStatus.text());
    }

    /**
     * Sets fallshareorg to a single space for every successful id with direct SQL. Distinct ids
     * are joined into the IN list, and the empty check above keeps the list from being empty.
     */
    private void batchUpdateSrcAdjustStatus() {
        if(getOperationResult().getSuccessPkIds().isEmpty()){
            return;
        }
        String[] succids = getOperationResult().getSuccessPkIds().stream().map(Object::toString).distinct()
                .toArray(String[]::new);
        DB.execute(BCMConstant.DBROUTE, "update t_bcm_rptadjust set fallshareorg = ' ' "
                + " where fid in (" + String.join(",", succids) + ")");
        // The update skips the ORM, so the entity cache is cleared to stop later loads from
        // returning stale share orgs.
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
    }
}
