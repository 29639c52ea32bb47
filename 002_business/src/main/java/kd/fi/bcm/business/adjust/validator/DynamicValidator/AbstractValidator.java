/*
 * Runs the checks on a batch of adjustment documents: header rows, plus detail rows keyed by
 * header id. A subclass supplies the check for each header, and the outcome goes into a shared
 * OperationResult and an AdjRecordLog. setCheckData must be called before validate: it stores the
 * batch, adds every header id to the result's success ids, and reads scenario, year and period
 * from the first header. validate then calls validateSingle for each header and turns any buffered
 * row errors into one error for that header. afterValidate then drops each header whose id is no
 * longer a success id. Errors become warnings when the only-warning flag is set.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjConsumer;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.IValidator;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DynUtils;

/**
 * The checked data is a pair: p1 is the header list and p2 maps a header id to its detail rows.
 */
public abstract class AbstractValidator implements IValidator<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> {


    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractValidator.class);


    private Boolean isOnlyWarning = false;
    /**
     * Scene, year and period stay null until setCheckData receives a non-empty header list, and
     * they come from the first header only.
     */
    private Long scene = null;
    private Long year = null;
    private Long period = null;

    private AdjustOperationContext ctx;
    private OperationResult validateResult;
    private AdjRecordLog adjLog;
    private List<DynamicObject> adjustDys;
    private Map<Long, List<DynamicObject>> adjustDatas;
    /**
     * Holds the id of every detail row passed to addRowErrorMsg; nothing in this class clears it.
     */
    private final Set<Long> errorDetailPkSet = new HashSet<>(50);
    /**
     * Buffers the row-level messages of the header being checked; validate empties it after each
     * header.
     */
    private final StringBuilder rowErrorCacher = new StringBuilder();


    @Override
    public void validate() {
        startWatch();
        beforeValidate();
        iterator((adjust, adjustDatas) -> {
            validateSingle(adjust, adjustDatas);
            // Joining row messages into a single header error, and then resetting the buffer,
            // keeps one header's row errors from being reported against the next header.
            if (rowErrorCacher.length() > 0) {
                addErrorMessage(adjust, rowErrorCacher.toString());
                rowErrorCacher.setLength(0);
            }
        });
        afterValidate();
        endWatch();
    }

    private void initValidateResult(List<DynamicObject> adjustDys) {
        // Existing success ids and the batch ids are merged through a set so that duplicates
        // collapse. For example, a result holding [1,2] and headers 2 and 3 become 1, 2 and 3.
        Set<Long> successPkId = new HashSet<>(adjustDys.size());
        getValidateResult().getSuccessPkIds().forEach(succ -> successPkId.add((Long) succ));
        for (DynamicObject dy : adjustDys) {
            successPkId.add(dy.getLong("id"));
        }
        getValidateResult().getSuccessPkIds().clear();
        getValidateResult().getSuccessPkIds().addAll(successPkId);
    }


    @Override
    public void setCheckData(Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> checkData) {
        this.adjustDys = checkData.p1;
        this.adjustDatas = checkData.p2;

        // With an empty header list the result is left untouched, and scene, year and period keep
        // their previous values.
        if (CollectionUtils.isEmpty(adjustDys))
            return;
        initValidateResult(adjustDys);
        DynamicObject adjust = adjustDys.get(0);
        this.scene = AdjustmentServiceHelper.transformDimid(adjust, "scenario");
        this.year = AdjustmentServiceHelper.transformDimid(adjust, "year");
        this.period = AdjustmentServiceHelper.transformDimid(adjust, "period");
    }

    /**
     * 开始执行校验前
     */
    protected void beforeValidate() {
    }

    /**
     * 校验单个调整单
     *
     * @param adjust     主表数据
     * @param adjustDatas 子表数据
     */
    protected abstract void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDatas);

    /**
     * 执行完成后，移除不合法的调整单，方便后续调整单的执行
     */
    protected void afterValidate() {
        // The list and map are the same objects passed in through checkData, so removing from them
        // here changes the caller's pair. A header is kept when its id is still a success id,
        // including ids that were already there before this batch.
        getAdjustDys().removeIf(adjustDy -> {
            Long adjId = adjustDy.getLong("id");
            // don't remove success adjust dys.
            if (getValidateResult().getSuccessPkIds().contains(adjId)) {
                return Boolean.FALSE;
            }
            //remove the not validated adjust data.
            getAdjustDatas().remove(adjId);
            return Boolean.TRUE;
        });
        // release the data dys
        adjustDys = null;
        adjustDatas = null;
    }


    protected void iterator(AdjConsumer adjConsumer) {
        // A header with no entry in the detail map receives an empty list, so validateSingle never
        // sees null details.
        getAdjustDys().forEach(adjustDy -> adjConsumer.accept(adjustDy, getAdjustDatas().getOrDefault(adjustDy.getLong("id"), Collections.emptyList())));
    }

    protected void addWarningMessage(DynamicObject adjust, String content) {
        addMessage(adjust, content, ErrorLevel.Warning);
    }


    protected void addErrorMessage(DynamicObject adjust, String content) {
        // In warning-only mode the id stays among the success ids, so afterValidate keeps the
        // header.
        if (isOnlyWarning()) {
            addWarningMessage(adjust, content);
        } else {
            addMessage(adjust, content, ErrorLevel.Error);
            getValidateResult().getSuccessPkIds().remove(adjust.getLong("id"));
        }
    }


    protected boolean needCheck(DynamicObject rowData) {
        // For btn_createlinkage, rows whose entrysource is in EntrySourceEnum's link list are
        // skipped. For btn_adddiffentry, rows whose entryrowtype is "2" are skipped. Every other
        // row is checked.
        if ("btn_createlinkage".equals(getOperationKey())) {
            //联动数据不校验
            if (EntrySourceEnum.getLinkListToString().contains(rowData.getString("entrysource"))) {
                return false;
            }
        }
        if ("btn_adddiffentry".equals(getOperationKey())) {
            if ("2".equals(rowData.getString("entryrowtype")))
                return false;
        }
        return true;
    }


    private void startWatch() {
        // Timing is recorded only in debug mode, and endWatch logs it under the validator key.
        if (DebugServiceHelper.isDebugModel()) {
            LOG.startWatch();
        }
    }

    private void endWatch() {
        if (DebugServiceHelper.isDebugModel()) {
            LOG.infoEnd(String.format("校验[%s]执行耗时", getValidatorKey()));
        }
    }


    protected void addMessage(DynamicObject adjust, String content, ErrorLevel errorLevel) {
        // 写错误日志
        OperateErrorInfo info = new OperateErrorInfo();
        info.setErrorLevel(errorLevel.name());
        info.setEntityKey(getEntityKey());
        info.setTitle(getOperationKey());
        // The message is prefixed with the header number and a colon: number ADJ01 with content x
        // gives "ADJ01:x". validateResult must already be set.
        info.setMessage(adjust.getString("number").concat(":").concat(content));
        // Only errors carry the header id as pk value; warnings are logged without it.
        if (ErrorLevel.Warning == errorLevel) {
            getAdjLog().addWarningMsg(info.getMessage());
        } else {
            info.setPkValue(adjust.getLong("id"));
            getAdjLog().addErrorMsg(info.getMessage());
        }
        validateResult.addErrorInfo(info);
    }


    public AdjRecordLog getAdjLog() {
        // Creates a log lazily when none was injected through setAdjLog.
        if (adjLog == null)
            adjLog = new AdjRecordLog();
        return adjLog;
    }


    protected void addRowErrorMsg(DynamicObject rowData, String content) {

        // Each call appends a localized prefix built from groupnum and dseq, followed by the
        // content, with no separator between calls. The header's success id is removed only when
        // validate flushes this buffer.
        rowErrorCacher.append(String.format(ResManager.loadKDString("分组号为%1$s序号为%2$s的明细分录", "AbstractValidator_0", "fi-bcm-business", new Object[0]), rowData.getString("groupnum"), rowData.getString("dseq")));
        rowErrorCacher.append(content);
        errorDetailPkSet.add(rowData.getLong("id"));
    }


    protected boolean isZero(BigDecimal value) {
        // Null counts as zero, and compareTo makes 0.00 equal to zero, which equals would not.
        return value == null || BigDecimal.ZERO.compareTo(value) == 0;
    }

    @Override
    public void setValidateResult(OperationResult validateResult) {
        this.validateResult = validateResult;
    }


    public OperationResult getValidateResult() {
        return this.validateResult;
    }

    protected String getOperationKey() {
        // Needs ctx set through setCtx; otherwise this throws.
        return (String) ctx.getProperty("OperationKey");
    }

    abstract protected String getValidatorKey();

    public String getEntityKey() {
        // Every message is tagged with this fixed entity key unless a subclass overrides it.
        return "bcm_rptadjust";
    }

    protected long getModelId() {
        return getSctx().getModel();
    }


    protected String getModelNum() {
        return getSctx().getModelNumber();
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    protected SchemeContext getSctx() {
        return getCtx().getSctx();
    }

    @Override
    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public List<DynamicObject> getAdjustDys() {
        return adjustDys;
    }

    public Map<Long, List<DynamicObject>> getAdjustDatas() {
        return adjustDatas;
    }


    public Long getScene() {
        return scene;
    }

    public Long getYear() {
        return year;
    }

    public Long getPeriod() {
        return period;
    }

    @Override
    public void setAdjLog(AdjRecordLog adjLog) {
        this.adjLog = adjLog;
    }


    @Override
    public Boolean isOnlyWarning() {
        return isOnlyWarning;
    }

    @Override
    public void setOnlyWarning(Boolean onlyWarning) {
        isOnlyWarning = onlyWarning;
    }

    protected AdjustOperTypeEnum getOperationType() {
        return getCtx().getOperTypeEnum();
    }

    String getValidatorType() {
        return "Dy";
    }

    /**
     * 是否继续执行校验
     */
    @Override
    public Boolean isContinueValidate(Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> checkData) {
        // Checking continues only when the pair and its header list exist and the list holds at
        // least one header.
        if (Objects.isNull(checkData) || Objects.isNull(checkData.p1) || checkData.p1.size() < 1)
            return Boolean.FALSE;
        return Boolean.TRUE;
    }

    public Set<Long> getErrorDetailPkSet() {
        return errorDetailPkSet;
    }


    protected <T> T loadFromCache(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        // Loading is delegated to the operation context's cache under the given key.
        return ctx.getUsetObjectFromCache(key, loader);
    }


    protected Long getBaseId(DynamicObject dy, String key) {
        return DynUtils.getBaseId(dy, key);
    }

    protected <T> T loadDimMemPro(String dimnum, long memId, String property) {
        IDNumberTreeNode memNode = MemberReader.findMemberById(getModelId(), dimnum, memId);
        // A member that is not found gives null. Otherwise the unchecked cast means a wrong T only
        // fails where the caller uses the value.
        if (IDNumberTreeNode.NotFoundTreeNode == memNode)
            return null;
        return (T) memNode.getProperty(property);
    }


}
