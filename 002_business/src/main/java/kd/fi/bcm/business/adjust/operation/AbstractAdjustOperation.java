/*
 * Runs a batch operation on adjustment records of one model: subclasses supply the operation type,
 * the extra validators, the query fields and the per-record handling, and this base class drives
 * them. excute wires the validators and calls beforeExcute. AdjustOperationThreadHelper then loads
 * the pkids in groups, and each group runs validation, dealAdjustDatas and afterExcute inside one
 * required transaction. Outcomes build up in a shared OperationResult and an AdjRecordLog.
 * asynexcute swaps in a log supplied by the thread helper before it calls excute.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.model.IOriginalSign;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustMutexLockedCheckValidator;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

public abstract class AbstractAdjustOperation implements IOriginalSign {

    /** 日志 */
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(true, this.getClass());

    /** 操作对象 */
    protected AdjustOperationContext actx;
    /** Adj 记录*/
    protected AdjRecordLog record = new AdjRecordLog();

    private String originalSign;

    /**
     * The constructor accepts null or 0 here; only getModelId rejects those values.
     */
    private final Long modelId;
    private final String modelNum;

    /** 操作操作结果 */
    private OperationResult op = new OperationResult();

    /** 传入的主键id集合 */
    private List<Long> pkids;

    /** 校验执行器 */
    private final AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validatorExecute;

    /**
     * When set before excute, adds the mutex-lock check validator and makes releaseMutex free the
     * locks stored under "successMutex".
     */
    private boolean isOpenMutex = false;

    /**
     * pkids must be non-null because initializeOperationResult reads its size; the context and the
     * validator executor share the same actx.
     */
    public AbstractAdjustOperation(Long modelId, List<Long> pkids) {
        this.pkids = pkids;
        this.modelId = modelId;
        this.modelNum = MemberReader.findModelNumberById(modelId);
        this.actx = new AdjustOperationContext(modelId);
        this.validatorExecute = new AdjustValidatorExecute<>(this.actx);
        initializeOperationResult();
    }


    /**
     * 初始化操作结果
     */
    protected final void initializeOperationResult() {
        // The validator executor writes into this same result object, so validation errors and
        // handler errors end up in one place.
        op = new OperationResult();
        op.setBillCount(pkids.size());
        validatorExecute.setValidateResult(op);
    }

    /**
     * 调整单执行操作
     **/
    public void excute() {
        // The mutex check is added before onAddValidators, so it is in place whatever validators
        // the subclass adds.
        if (openMutex()) {

            this.validatorExecute.addValidator(new AdjustMutexLockedCheckValidator());
        }

        // Set on the shared context before the validators and hooks run, so they can read which
        // operation is running.
        actx.setOperTypeEnum(this.getOperationType());

        onAddValidators(validatorExecute);
        beforeExcute();
        // Holds the success count as it was when the current group started, so a failed group can
        // roll the count back to that value.
        AtomicInteger lastSuccessCount = new AtomicInteger();

        AdjustOperQueryParam queryParam = new AdjustOperQueryParam(true, 0);
        // The subclass adds its fields first; afterPrepareQueryParam then adds the key fields that
        // the loop below reads.
        this.onPrepareQueryParam(queryParam);
        afterPrepareQueryParam(queryParam);
        // Called once per group, with the header objects and a map from header id to its entry
        // rows.
        AdjustOperationThreadHelper.groupAdjustList(this.pkids, queryParam, (adjustDys, adjustDatas) -> {
            lastSuccessCount.set(getRecord().getSuccessConut().get());
            // Kept as strings so that a failed group can later remove each id from the success
            // list through LongUtil.toLong.
            Set<String> ajustIdset = adjustDys.parallelStream().map( p-> p.getString("id")).collect(Collectors.toSet());
            // One required transaction per group, so a failure rolls back only this group's work
            // and earlier groups stay committed.
            try (TXHandle tx = TX.required()) {
                try {
                    // Runs over the whole group before any record is handled; an exception here
                    // fails the entire group.
                    this.validatorExecute.excute(Pair.onePair(adjustDys, adjustDatas));
                    // The predicate always returns true, so every header is dropped once handled.
                    // Per-record exceptions are caught and reported, so one bad record does not
                    // roll back the rest of the group.
                    adjustDys.removeIf( elim -> {
                        long id = elim.getLong("id");
                        String number = elim.getString("number");

                        // Removing the entries also empties the map as the records are handled.
                        List<DynamicObject> entries = adjustDatas.remove(id);
                        try {

                            // A header with no entries is reported as an error and skipped.
                            if (entries == null || entries.isEmpty()) {
                                addErrorOper(number, id, ResManager.loadKDString("\u4e0d\u5b58\u5728\u660e\u7ec6\u5206\u5f55\uff0c\u4e0d\u80fd\u8fdb\u884c\u64cd\u4f5c\u3002", "AbstractAdjustOperation_0",
                                        "fi-bcm-business", new Object[0]));
                                return true;
                            }

                            //处理分录
                            dealAdjustDatas(elim, entries);

                            // In batch mode afterExcute runs after each record, and it runs once
                            // more for the whole group after the loop.
                            if(needBatchExcute()){
                                afterExcute();
                            }
                        } catch (Throwable t) {
                            addErrorOper(number, id, AdjustmentServiceHelper.toString_Adj(t));
                        }
                        return true;
                    });

                    afterExcute();
                } catch (Throwable t) {
                    // Example: ids 1–3 succeeded in an earlier group and ids 4–5 in this group.
                    // The rollback removes 4 and 5 from the success list, leaving 1–3, so success
                    // stays true. Only an empty list turns the whole result unsuccessful.
                    tx.markRollback();
                    String errorMsg = AdjustmentServiceHelper.toString_Adj(t);
                    getRecord().setSuccessConut(lastSuccessCount.get());
                    getRecord().addErrorMsg(errorMsg);
                    getOperationResult().setMessage(errorMsg);
                    ajustIdset.stream().forEach(e -> getOperationResult().getSuccessPkIds().remove(LongUtil.toLong(e)));
                    if(getOperationResult().getSuccessPkIds().isEmpty()){
                        getOperationResult().setSuccess(false);
                    }
                    getOperationResult().setShowMessage(true);
                    log.error(t);
                } finally {
                    // Runs after every group, whether it succeeded or failed, so locks taken for
                    // one group are never held into the next.
                    releaseMutex();
                }
            }
        });
    }


    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {}

    
    /**
     * The key fields are added only for a field list that the query parameter already reports as
     * in use.
     */
    private void afterPrepareQueryParam(AdjustOperQueryParam queryParam) {
        if (queryParam.hasAdjustField()) {
            queryParam.addAdjustField("id");
            queryParam.addAdjustField("number");
            queryParam.addAdjustField("scenario.id");
            queryParam.addAdjustField("year.id");
            queryParam.addAdjustField("period.id");
        }

        if (queryParam.hasEntryField()) {
            queryParam.addEntryField("id");
            queryParam.addEntryField("adjust.id");
        }
    }


    /**
     * Returns false by default, so afterExcute runs once per group; subclasses return true to also
     * run it after each record.
     */
    protected boolean needBatchExcute() {
        return false;
    }

    /**
     * 添加自定义校验器
     *
     * @param e
     */
    protected void onAddValidators(AdjustValidatorExecute e) {}

    /**
     * 释放调整单互斥锁
     */
    protected void releaseMutex() {
        // Ids stored under "successMutex" in the context are released as strings. The key is then
        // cleared, so the next group starts with no ids left over.
        if (openMutex() && this.actx.getUserObject().containsKey("successMutex")) {
            AdjustmentServiceHelper.batchRelease(this.actx.getUserObject("successMutex").parallelStream().map(Object::toString).collect(Collectors.toList()));
            this.actx.getUserObject().removeAll("successMutex");
        }
    }

    /**
     * 操作前置处理
     */
    protected abstract void beforeExcute();

    /**
     * 处理调整单明细
     * @param e
     */
    protected abstract void dealAdjustDatas(DynamicObject e, List<DynamicObject> entries);

    /**
     * 操作后置处理
     */
    protected abstract void afterExcute();

    /**
     * 创建调整操作记录参数
     *
     * @return
     */
    protected abstract Map<String, Object> createRecordParam();

    /**
     * 获取操作类型
     *
     * @return
     */
    protected abstract AdjustOperTypeEnum getOperationType();

    /**
     * 开启一个线程执行该操作
     */
    public void asynexcute() {
        // The count reported to the thread helper is the size of pkids at the time it asks.
        AdjustOperationThreadHelper.excuteInThread(this.getOperationType(), this.createRecordParam(),
                new OperationRunable() {
                    @Override
                    public int getCount() {
                        return AbstractAdjustOperation.this.getPkids().size();
                    }

                    @Override
                    public void run(Map<String, Object> params, AdjRecordLog log) {
                        // Progress, errors and validator messages then go to the log that the
                        // thread helper created and tracks.
                        AbstractAdjustOperation.this.record = log;
                        AbstractAdjustOperation.this.validatorExecute.setAdjLog(log);
                        AbstractAdjustOperation.this.excute();
                    }
                });
    }

    /**
     * 添加一个错误结果
     */
    protected void addErrorOper(String number, Long id, String msg) {
        // The message is prefixed with the record number. Removing the id cancels any earlier
        // success for it, and the message is also added to the log's error list.
        msg = String.format("%s : %s", number, msg);
        getOperationResult().getSuccessPkIds().remove(id);
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setMessage(msg);
        if(this.getOperationType() != null){
            operateErrorInfo.setTitle(this.getOperationType().getName());
        }
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        getOperationResult().addErrorInfo(operateErrorInfo);
        getRecord().addErrorMsg(msg);
    }

    /**
     * 添加一个警告结果
     *
     * @param number
     * @param id
     * @param msg
     */
    protected void addWarnOper(String number, Long id, String msg) {
        // Unlike addErrorOper, this leaves the success ids untouched.
        msg = String.format("%s : %s", number, msg);
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setMessage(msg);
        if(this.getOperationType() != null){
            operateErrorInfo.setTitle(this.getOperationType().getName());
        }
        operateErrorInfo.setErrorLevel(ErrorLevel.Warning.name());
        getOperationResult().addErrorInfo(operateErrorInfo);
        getRecord().addWarningMsg(msg);
    }

    /**
     * 添加一个成功结果
     */
    protected void addSuccessOper(Long id) {
        // The id is added only once, but the log's success count rises on every call.
        if (!getOperationResult().getSuccessPkIds().contains(id)) {
            getOperationResult().getSuccessPkIds().add(id);
        }
        getRecord().addSuccessCount();
    }

    protected AdjRecordLog getRecord() {

        return record;
    }

    protected Long getModelId() {
        // Both null and 0 are rejected with a business exception.
        if(modelId == null || modelId == 0l){
            throw new KDBizException(ResManager.loadKDString("\u4f53\u7cfb\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AbstractAdjustOperation_1", "fi-bcm-business", new Object[0]));
        }
        return modelId;
    }

    protected String getModelNum(){
        return modelNum;
    }

    /**
     * 获取主键
     *
     * @return
     */
    protected List<Long> getPkids() {
        return pkids;
    }

    protected void setPkids(List<Long> pkids) {
        this.pkids = pkids;
    }

    public OperationResult getOperationResult() {
        return op;
    }

    /**
     * The new result starts as successful with the current pkids count. It is not handed to the
     * validator executor, which keeps the result set in initializeOperationResult.
     */
    protected void clearOperationRseult() {
        setOp(new OperationResult());
        op.setBillCount(pkids.size());
        op.setSuccess(true);
    }

    protected void setOp(OperationResult op) {
        this.op = op;
    }

    private boolean openMutex() {
        return this.isOpenMutex;
    }

    public void setOpenMutex(boolean openMutex) {
        this.isOpenMutex = openMutex;
    }

    protected AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> getValidatorExecute() {
        return this.validatorExecute;
    }

    @Override
    public String getOriginalSign() {
        return originalSign;
    }

    @Override
    public void setOriginalSign(String originalSign) {
        this.originalSign = originalSign;
    }

    /**
     * Public counterpart of getRecord, returning the same log.
     */
    public AdjRecordLog record(){
        return this.record;
    }
}
