/*
 * Generates exchange-rate and currency difference rows for the selected adjustment entries and
 * replaces any older ones. beginOperationTransaction validates the ids and builds one
 * AdjustRateDiffCreateService from the model, scene, year and period option variables. It then
 * collects new rows for each entry that passes, and in one transaction updates the entry headers,
 * deletes their old difference rows and saves the new rows. Each failure goes through addErrorMsg,
 * which drops the id from the operationResult field, and onReturnOperation copies that field into
 * the result the framework returns.
 */
package kd.fi.bcm.opplugin.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.opplugin.AbstractBcmBaseOpServicePlugin;

/**
 * 调整分录计算汇兑差
 */
public class AdjustCreateDiffOp extends AbstractBcmBaseOpServicePlugin {
    /**
     * Shared by all methods here: it starts with every selected id as a success, loses ids as
     * errors are recorded, and onReturnOperation publishes it.
     */
    protected OperationResult operationResult = new OperationResult();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> ids = Arrays.stream(e.getDataEntities()).map(p -> p.getLong("id")).collect(Collectors.toList());
        this.operationResult.getSuccessPkIds().addAll(ids);
        this.operationResult.setBillCount(ids.size());

        Long model = Long.parseLong(getOption().getVariableValue("model"));
        // The four validators run under operation key btn_adddiffentry, and only ids they pass
        // stay in the inherited result's success set.
        OperationResult tempResult = AdjustmentServiceHelper.checkAdjustByValidator(model, ids.parallelStream().collect(Collectors.toList()), config -> {
            config.setValidateResult(this.getOperationResult());
            config.setOperationKey("btn_adddiffentry");
            config.addValidator(new AdjustCheckDataNotNullValidator());
            config.addValidator(new AdjustCheckPermValidator());
            config.addValidator(new AdjustCheckDimMemValidator());
            config.addValidator(new AdjustSceneVersionValidator());
        });
        // Validator errors carry no number, so their text starts with the full-width colon that
        // addErrorMsg inserts.
        tempResult.getAllErrorInfo().forEach(error -> addErrorMsg((Long) error.getPkValue(), "", error.getMessage()));
        getOperationResult().getSuccessPkIds().retainAll(tempResult.getSuccessPkIds());
        Long scene = Long.parseLong(getOption().getVariableValue("scene"));
        Long tarYear = Long.parseLong(getOption().getVariableValue("year"));
        Long tarPeriod = Long.parseLong(getOption().getVariableValue("period"));
        List<DynamicObject> resultDataList = new ArrayList<>(10);
        List<DynamicObject> resultList = new ArrayList<>(10);
        AdjustRateDiffCreateService rateDiff;
        // If the service cannot be built for these options, every selected entry of this model
        // gets the exception message under its number, and the method returns before writing any
        // data or log entry.
        try {
            rateDiff = new AdjustRateDiffCreateService(model, scene, tarYear, tarPeriod);
        } catch (KDBizException ex) {
            QFBuilder qfBuilder = new QFBuilder("model", "=", model);
            qfBuilder.add("id", "in", ids);
            DynamicObject[] numbers = BusinessDataServiceHelper
                    .load("bcm_rptadjust", "id,number", qfBuilder.toArray());
            if (numbers == null || numbers.length == 0) {
                return;
            }
            for (DynamicObject number : numbers) {
                addErrorMsg(number.getLong("id"), number.getString("number"), ex.getMessage());
            }
            return;
        }
        // The callback receives an entry header and the list that checkSingleAdjust requires; an
        // exception while creating rows records an error for that entry only, and the other
        // entries continue.
        AdjustOperationThreadHelper
                .iterator(getOperationResult().getSuccessPkIds(), true, (adjust, list) -> {
                    if (!checkSingleAdjust(adjust, list)) {
                        return;
                    }
                    try {
                        // createRateDiffSingleElim throws before addAll runs, so a failing entry
                        // adds no rows and its header is not queued for update.
                        resultDataList
                                .addAll(rateDiff
                                        .createRateDiffSingleElim(list, adjust.getBoolean("multiplecurrency")));
                        // The header is saved later with spreadjson and data set to null, so
                        // whatever they held is dropped.
                        adjust.set("spreadjson", null);
                        adjust.set("data", null);
                        resultList.add(adjust);
                    } catch (Throwable ex) {
                        addErrorMsg(adjust.getLong("id"), adjust.getString("number"),
                                adjust.getString("number") + ":" + AdjustmentServiceHelper.toString_Adj(ex));
                    }
                });
        if (operationResult.getSuccessPkIds().size() > 0) {
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.update(resultList.toArray(new DynamicObject[resultList.size()]));
                    // Old CURR_DIFF and RATE_DIFF rows of the successful entries are deleted
                    // before the new rows are saved, so a repeated run replaces the rows instead
                    // of adding a second set.
                    DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[] {
                            new QFilter("adjust", "in", operationResult.getSuccessPkIds()),
                            new QFilter("entryrowtype", "in", new String[] {
                                    AdjustEntryRowTypeEnum.CURR_DIFF.getValue() + "",
                                    AdjustEntryRowTypeEnum.RATE_DIFF.getValue() + ""
                            })
                    });
                    SaveServiceHelper.save(resultDataList.toArray(new DynamicObject[resultDataList.size()]));
                } catch (Throwable ex) {
                    // A failure in the update, delete or save rolls back all three and clears
                    // every success id, because none of the writes is kept.
                    tx.markRollback();
                    operationResult.getSuccessPkIds().clear();
                    addErrorMsg(0L, "", ThrowableHelper.toString(ex));
                }
            }
        }
        // Reached whatever the write step's outcome, so the success log entry is added for every
        // run that got past building the service.
        final ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(
                ResManager.loadKDString("汇率差计算", "AdjustCreateDiffOp_2", "fi-bcm-opplugin"),
                ResManager.loadKDString("计算汇率差成功。", "AdjustCreateDiffOp_3", "fi-bcm-opplugin"), model,
                "bcm_rptadjust");
        logService.addLog(logInfo);
    }

    /**
     * Returns true only for a non-null, non-empty list with status BACK, TEMPSAVE or SAVE; an
     * empty or null list records the empty-detail error, and any other status records the status
     * error.
     */
    private boolean checkSingleAdjust(DynamicObject adjust, List<DynamicObject> list) {
        String status = adjust.getString("status");
        if (list != null && !list.isEmpty()) {
            if (!(RptAdjustStatusEnum.BACK.status().equals(status) || RptAdjustStatusEnum.TEMPSAVE.status().equals(status) || RptAdjustStatusEnum.SAVE.status().equals(status))) {
                addErrorMsg(adjust.getLong("id"), adjust.getString("number"), ResManager.loadKDString("只能对暂存，保存及已打回的分录计算汇差。", "AdjustCreateDiffOp_0", "fi-bcm-opplugin"));
                return false;
            } else {
                return true;
            }
        }
        addErrorMsg(adjust.getLong("id"), adjust.getString("number"), ResManager.loadKDString("明细分录不能为空。", "AdjustCreateDiffOp_1", "fi-bcm-opplugin"));
        return false;
    }

    /**
     * Replaces the framework's result instead of merging: its success ids and errors are cleared
     * and filled from this plugin's own, together with the bill count and success flag.
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        e.getOperationResult().getSuccessPkIds().clear();
        e.getOperationResult().getAllErrorInfo().clear();
        e.getOperationResult().getAllErrorInfo().addAll(this.operationResult.getAllErrorInfo());
        e.getOperationResult().setSuccessPkIds(this.operationResult.getSuccessPkIds());
        e.getOperationResult().setBillCount(this.operationResult.getBillCount());
        e.getOperationResult().setSuccess(this.operationResult.isSuccess());
    }

    /**
     * One error marks the whole result unsuccessful even if other ids succeeded; for number ADJ01
     * and msg X the stored text is ADJ01：X.
     */
    protected void addErrorMsg(Long pkid, String number, String msg) {
        this.operationResult.getSuccessPkIds().remove(pkid);
        this.operationResult.setSuccess(false);
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setMessage(number + "：" + msg);
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        this.operationResult.addErrorInfo(operateErrorInfo);
    }
}
