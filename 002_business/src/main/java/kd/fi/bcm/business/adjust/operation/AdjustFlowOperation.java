/*
 * Runs the submit, ratify and audit actions on a set of report adjustment records chosen by id.
 * The constructor reads year, scenario and period from one of the selected rows, and these values
 * then scope the record parameters and the sys-to-MDD call. beforeExcute maps the operation type
 * to a target status. onAddValidators registers the checks, and dealAdjustDatas marks each
 * processed record as a success. afterExcute then applies the result in bulk: audit sends the
 * successful ids through the sys-to-MDD helper, and every other action runs one SQL update of
 * status, actor and timestamps. A log entry is written even when nothing succeeded.
 */
package kd.fi.bcm.business.adjust.operation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckOperPersonValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckRelativeDataValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustFlowStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 提报、批准、审核操作
 */
public class AdjustFlowOperation extends AbstractAdjustOperation implements IAdjustOperationLogService {

    /**
     * These four values come from whichever single row queryOne returns for the selected ids, and
     * are not read per record.
     */
    private final long year;
    private final long period;
    private final long scene;
    private final AdjustOperTypeEnum opType;

    /**
     * Set only by beforeExcute, and read by afterExcute for the log text and by
     * batchUpdateAdjustStatus for fstatus, so beforeExcute must run before either of them.
     */
    protected RptAdjustStatusEnum tarStatus;

    public AdjustFlowOperation(Long modelId, List<Long> pkids, AdjustOperTypeEnum opType) {
        super(modelId, pkids);

        // Null means none of the ids matched a record, which includes an empty id list, and it is
        // reported as "nothing selected".
        DynamicObject one = QueryServiceHelper.queryOne("bcm_rptadjust", "year,scenario,period", new QFilter("id", "in", pkids).toArray());
        if (one == null) {
            throw new KDBizException(ResManager.loadKDString("请至少选中一条数据。", "AdjustSaveOperation_0", "fi-bcm-business"));
        }
        this.opType = opType;
        this.year = one.getLong("year");
        this.period = one.getLong("period");
        this.scene = one.getLong("scenario");
        setOpenMutex(true);
    }


    @Override
    protected void beforeExcute() {
        // Automatic audit gets the same AUDIT target as manual audit, and any other type is
        // rejected before any record is touched.
        switch (getOperationType()) {
            case COMITOPERATION:
                tarStatus = RptAdjustStatusEnum.COMMIT;
                break;
            case RATIFYOPERATION:
                tarStatus = RptAdjustStatusEnum.RATIFY;
                break;
            case AUDITOPERATION:
            case AUTOAUDITOPERATION:
                tarStatus = RptAdjustStatusEnum.AUDIT;
                break;
            default:
                throw new KDBizException("only support COMIT & RATIFY & AUDIT operation");
        }
    }

    protected boolean isSysToMDD() {
        // Manual and automatic audit both count as the sys-to-MDD path. Other operation types
        // take the plain status update in afterExcute instead.
        return AdjustOperTypeEnum.AUDITOPERATION == getOperationType()
                || AdjustOperTypeEnum.AUTOAUDITOPERATION == getOperationType();
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustFlowStatusValidator());        //校验流程处理状态
        e.addValidator(new AdjustCheckRelativeDataValidator());
        e.addValidator(new AdjustCheckDataNotNullValidator());
        e.addValidator(new AdjustCheckPermValidator()); //校验调整权限
        e.addValidator(new AdjustCheckDimMemValidator()); //维度成员校验
        e.addValidator(new AdjustCheckArchiveStatusValidator()); //校验归档状态
        e.addValidator(new AdjustCheckOperPersonValidator(getOperationType()));
        e.addValidator(new AdjustSceneVersionValidator());
        // The sys-to-MDD data check is added only on the audit paths, which are the same paths
        // where afterExcute calls doSysToMdd.
        if (isSysToMDD()) {
            e.addValidator(new AdjustCheckDataSysToMDDValidator());
        }
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        // Nothing is changed per record here, so every record that reaches this point counts as a
        // success and the state change happens once in afterExcute.
        addSuccessOper(adjustDy.getLong("id"));
    }


    @Override
    protected void afterExcute() {
        // With no successes the updates are skipped, but the log call below still runs for every
        // selected id.
        if (getOperationResult().getSuccessPkIds().size() > 0) {
            if (isSysToMDD()) {
                // The success ids are held as Object, so they are converted to Long for the helper
                // calls.
                List<Long> pks = getOperationResult().getSuccessPkIds().parallelStream().map(LongUtil::toLong).collect(Collectors.toList());
                // Uses the scope read in the constructor plus this operation's record.
                AdjustCheckServiceHelper.doSysToMdd(getModelId(), scene, year, period, pks, true, getRecord());
                AdjustmentServiceHelper.updateCheckTmplState(getModelId(), pks, true);
            } else {
                // Submit and ratify only need their columns written directly.
                batchUpdateAdjustStatus(getOperationResult().getSuccessPkIds());
            }

        }
        // getPkids() is the full selection, so the log covers failed records as well as successful
        // ones.
        writeOperationLog(getOperationResult(), getModelId(), getPkids(), tarStatus.text());

    }

    /**
     * 根据不同操作更新调整单据状态
     */
    protected void batchUpdateAdjustStatus(List<Object> successPkIds) {

        // The locale date instance is re-patterned to second precision, and its output is wrapped
        // in a JDBC {ts'...'} escape so the same literal fits every date column below.
        final SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
        df.applyPattern("yyyy-MM-dd HH:mm:ss");

        //now
        String nowTime = String.format(" {ts'%s'} ", df.format(TimeServiceHelper.now()));

        //userId
        String userId = String.format(" %s ", RequestContext.get().getCurrUserId());

        //ids
        String[] succids = successPkIds.stream().map(Object::toString).distinct().toArray(String[]::new);

        // The SQL is built in a fixed order: fstatus, then the action columns, then fmodifytime,
        // then fmodifierid. Each fragment except the last ends in a comma, and a new branch must
        // keep that pattern or the SQL breaks. For example, a submit on success ids 5, 7 and 5
        // gives "...fstatus =<n>,fsubmittime = {ts'...'} ,fsubmitterid = <user> ,fmodifytime = ...
        // where fid in (5,7)", because the ids were de-duplicated.
        StringBuilder sb = new StringBuilder("update t_bcm_rptadjust set ");
        sb.append("fstatus =").append(tarStatus.status()).append(",");

        // The cancel branches clear the time to null and the user to 0, and any other type only
        // changes status and the modifier fields.
        switch (getOperationType()) {
            // 根据操作更新不同内容
            case COMITOPERATION:
                //fsubmittime = nowTime
                sb.append("fsubmittime =").append(nowTime).append(",");
                //fsubmitterid = userId
                sb.append("fsubmitterid =").append(userId).append(",");
                break;
            case RATIFYOPERATION:
                //fratifytime = nowTime
                sb.append("fratifytime =").append(nowTime).append(",");
                //fratifierid = userId
                sb.append("fratifierid =").append(userId).append(",");
                break;
            case CANCELRATIFYOPERATION:
                sb.append("fratifytime = null").append(",");
                sb.append("fratifierid = 0").append(",");
                break;
            case CANCELCOMITOPERATION:
                sb.append("fsubmittime = null").append(",");
                sb.append("fsubmitterid = 0").append(",");
                break;
            default:
                break;
        }
        //fmodifytime = nowTime
        sb.append("fmodifytime = ").append(nowTime).append(",");
        //fmodifierid = userId
        sb.append("fmodifierid = ").append(userId);
        // where fid in (idstrs)
        sb.append(" where fid in (").append(String.join(",", succids)).append(")");

        // The update bypasses the entity layer, so the cached entities for both the header and the
        // data entries are cleared so that later loads read the new column values.
        DB.execute(BCMConstant.DBROUTE, sb.toString());
        // 清除缓存
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");

    }

    @Override
    protected Map<String, Object> createRecordParam() {
        // The scope keys come from the constructor's single-row read.
        Map<String, Object> param = new HashMap<>();
        param.put("model", getModelId());
        param.put("scenario", scene);
        param.put("year", year);
        param.put("period", period);
        return param;
    }


    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return this.opType;
    }

    @Override
    public long getYear() {
        return year;
    }

    @Override
    public long getPeriod() {
        return period;
    }

    public long getScene() {
        return scene;
    }

}
