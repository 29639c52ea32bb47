/*
 * Builds check-status records ("bcm_status") for templates of one model, org, scenario, year and
 * period, and writes them back. In collect mode (the one-argument constructor), collectStatus
 * records a sticky pass or fail per template and process in an in-memory table. getStatusObj then
 * turns that table into new status objects and deletes the old rows they replace. In sync mode,
 * save or syncStatus takes a distributed lock and reads existing statuses and check reports. It
 * sorts templates into unpassed, passed and no-formula groups and rewrites every status in scope
 * inside one transaction. Both paths share ctx and use ecId, pcId and erptIds to choose each
 * record's currency.
 */
package kd.fi.bcm.business.chkcheck.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.CommonSqlMsgUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusGenEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * 校验模板维度状态
 */
public class ChkStatusBuilder {
    /**
     * Supplies every model, org, period and scheme id and the extra properties; the two-argument
     * constructor sets it only when syncStatus is true.
     */
    private ICalContext ctx;
    //模板Id<过程,审计线索,是否通过>
    private Map<Long, Table<String, String, Boolean>> status;
    //是否收集状态
    private boolean needCollect;
    /**
     * Currency member id for the ctx "ecCurrency" property; getStatus uses it for processes in
     * erptIds when ctx carries no currency.
     */
    private long ecId;
    /**
     * Currency member id for the ctx "pcCurrency" property; getStatus uses it for every process
     * not in erptIds when ctx carries no currency.
     */
    private long pcId;
    //外部汇报过程的过程维度Id
    private Set<Long> erptIds = new HashSet<>(3);

    //本期未通过的核对报告
    private List<DynamicObject> oldChkReports;

    private static final Log LOG = LogFactory.getLog(ChkStatusBuilder.class);

    /**
     * Sync-mode constructor: the status map stays null and needCollect stays false, so
     * collectStatus returns at once; the currency and external-process ids are resolved by model
     * number only when syncStatus is true.
     */
    public ChkStatusBuilder(ICalContext ctx, boolean syncStatus) {
        if (syncStatus) {
            this.ctx = ctx;
            String modelNum = MemberReader.findModelNumberById(ctx.getModelId());
            ecId = MemberReader.findCurrencyMemberByNum(modelNum, (String) ctx.getProperty("ecCurrency")).getId();
            pcId = MemberReader.findCurrencyMemberByNum(modelNum, (String) ctx.getProperty("pcCurrency")).getId();
            ParamConstant.ERptProcess.forEach(process -> erptIds.add(MemberReader.findProcessMemberByNum(modelNum, process).getId()));
        }
    }

    /**
     * Collect-mode constructor. External-process ids come from the ctx number-to-id map, and
     * numbers missing from that map are skipped. The unpassed check reports of the same org,
     * period, year, model and scenario are loaded once here, so collectStatus can consult them on
     * each call without a query.
     */
    public ChkStatusBuilder(ICalContext ctx) {
        this.ctx = ctx;
        this.status = new HashMap<>();
        this.needCollect = true;
        this.ecId = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(ctx.getModelId()), (String) ctx.getProperty("ecCurrency")).getId();
        this.pcId = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(ctx.getModelId()), (String) ctx.getProperty("pcCurrency")).getId();
        Map<String, Long> bpNumber2Id = ctx.getBpNumber2Id();
        ParamConstant.ERptProcess.forEach(d -> {
            if (bpNumber2Id.containsKey(d)) {
                erptIds.add(bpNumber2Id.get(d));
            }
        });
        // The result type is stored as text, so the UNPASS enum index is compared in its string
        // form.
        oldChkReports = QueryServiceHelper.query("bcm_chkreport",
                "chkformula.id,chkformula.multitemplate.fbasedataid.id,chkformula.status,process.number",
                new QFilter[]{
                        new QFilter("org", QCP.equals, ctx.getOrgId()),
                        new QFilter("period", QCP.equals, ctx.getPeriodId()),
                        new QFilter("year", QCP.equals, ctx.getYearId()),
                        new QFilter("model", QCP.equals, ctx.getModelId()),
                        new QFilter("scenario", QCP.equals, ctx.getScenarioId()),
                        new QFilter("chkresulttype", QCP.equals, String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()))
                });
    }

    /**
     * True only for instances built with the collect-mode constructor.
     */
    public boolean isNeedCollect() {
        return needCollect;
    }

    /**
     * 记录模板状态
     */
    public void collectStatus(long chkFormulaId, String bp, boolean pass) {
        // Sync-mode instances have no status map, so they must stop here.
        if (!isNeedCollect()) {
            return;
        }

        // Only processes listed in ERptProcess or RptProcess get a status; any other process
        // number is ignored.
        if (!ParamConstant.ERptProcess.contains(bp) && !ParamConstant.RptProcess.contains(bp)) {
            return;
        }
        // The audit-trail column is always this single value, so each template table holds one
        // cell per process row.
        String at = "ATTotal";
        // The formula comes from the cache; if it is not found, nothing is recorded for this call.
        DynamicObject chkFormulaDy = BusinessDataServiceHelper.loadSingleFromCache(chkFormulaId, "bcm_chkformulasetting");
        if (chkFormulaDy != null) {
            // Maps each formula computed in this run to its processes; the report check below uses
            // it to spot enabled formulas that were not computed this time.
            Map<Long, List<String>> formulaId2Process = (Map<Long, List<String>>) ctx.getProperty("report_process");
            // A formula can belong to several templates, and each template gets its own status
            // entry.
            for (DynamicObject multitemplate : chkFormulaDy.getDynamicObjectCollection("multitemplate")) {
                long tmpId = multitemplate.getLong("fbasedataid.id");
                if (!status.containsKey(tmpId)) {
                    Table<String, String, Boolean> table = HashBasedTable.create();
                    status.put(tmpId, table);
                }
                // A fail is sticky: once a cell holds false, later calls cannot change it. For
                // example, calls with pass=false and then pass=true for template 7 and the same
                // process leave the cell false.
                if (status.get(tmpId).get(bp, at) != null && !status.get(tmpId).get(bp, at)) {
                    continue;
                }
                try {
                    // The new result is written first, and the loop below may still force it to
                    // false.
                    status.get(tmpId).put(bp, at, pass);

                    //本次未计算的启用公式存在未通过的核对报告 则置为未通过
                    for (DynamicObject report : oldChkReports) {
                        // The cell is forced to false when an old unpassed report exists for the
                        // same template, its formula is not in report_process, the process matches
                        // and the formula is enabled. Example: template 7 passes now, but enabled
                        // formula F was not computed and has an unpassed report for this process,
                        // so the cell becomes false.
                        if ((report.getLong("chkformula.multitemplate.fbasedataid.id") == tmpId)
                                && !formulaId2Process.containsKey(report.getLong("chkformula.id"))
                                && bp.equals(report.getString("process.number"))
                                && CHKFormulaStatusEnum.enable.getIndex().equals(report.getString("chkformula.status"))) {

                            status.get(tmpId).put(bp, at, false);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // The error is logged with the formula number and the loop moves on to the
                    // next template; any value already put stays in place.
                    LOG.error(String.format("collectStatus error!formula:[%s]", chkFormulaDy.get("number")), e);
                }

            }
        }
    }


    /**
     * 获取状态数据
     */
    public List<DynamicObject> getStatusObj() {
        // Besides building the list, this deletes the old rows the new objects replace, so the
        // caller must save the returned list.
        return getCollectStatusAndDeleteOld();
    }


    private List<DynamicObject> getCollectStatusAndDeleteOld() {
        // Decides below whether audit-trail members are filtered by the collected audit-trail
        // numbers.
        boolean existAuditTrail = MemberReader.isExistAuditTrailDimension(ctx.getCubeNumber());

        QFilter qf = QFilter.of("model=? and org=? and scenario=? and year=? and period=?",
                new Object[]{ctx.getProperty("modelId"), ctx.getProperty("orgId"), ctx.getProperty("scenarioId"), ctx.getProperty("yearId"), ctx.getProperty("periodId")});

        Set<Long> processIds = new HashSet<>(10);
        Map<Long, List<String>> formulaId2Process = (Map<Long, List<String>>) ctx.getProperty("report_process");
        Map<String, Long> bp_Number2Id = ctx.getBpNumber2Id();
        // In batch mode the process scope is the ctx "processIds" property. Otherwise it is the
        // processes of the formulas computed this run, mapped from number to id; numbers without
        // an id are skipped.
        if (isNeedBatchDealProcess()) {
            processIds.addAll((Collection<Long>) ctx.getProperty("processIds"));
        } else {
            formulaId2Process.forEach((key, value) -> value.forEach((v) -> {
                if (bp_Number2Id.containsKey(v)) {
                    processIds.add(bp_Number2Id.get(v));
                }
            }));
        }
        // Fallback when no process was found: the union of the "processIds" property and the ctx
        // process list.
        if (processIds.isEmpty()) {
            processIds.addAll((Collection<Long>) ctx.getProperty("processIds"));

            ctx.getProcessList().forEach(p -> {
                if (bp_Number2Id.containsKey(p)) {
                    processIds.add(bp_Number2Id.get(p));
                }
            });
        }
        // Old rows are read only for the chosen processes and for either the current consolidation
        // scheme or scheme 0.
        qf.and(new QFilter("process", QCP.in, processIds));
        qf.and(new QFilter("cslscheme", QCP.in, Arrays.asList((Long) ctx.getProperty("cslSchemeId"), 0L)));
        DynamicObjectCollection old = QueryServiceHelper.query("bcm_status", "id,tmp.id,process.id,audittrail.id,checkedstatus,modifier,modifytime,process.storagetype", new QFilter[]{qf});
        HashMultimap<String, Long> oldMap = HashMultimap.create();
        for (DynamicObject obj : old) {
            // The key joins the template, process and audit-trail ids as text with no separator.
            // For example, template 12, process 34 and audit trail 0 give "12340", and generateKey
            // must build the same shape.
            String key = obj.getString("tmp.id") + obj.getString("process.id") + obj.getString("audittrail.id");
            oldMap.put(key, obj.getLong("id"));
        }
        List<DynamicObject> list = new ArrayList<>();
        // The member cache is keyed by number so that process numbers from the status table can be
        // turned into ids.
        MemberMsgCache members = new MemberMsgCache((Long) ctx.getProperty("modelId"));
        members.setCustomKey("number");
        members.setSelectfiled(DimTypesEnum.PROCESS.getNumber(), "id,number");
        members.setSelectfiled(DimTypesEnum.AUDITTRIAL.getNumber(), "id,number");
        Set<String> bps = new HashSet<>();
        Set<String> ats = new HashSet<>();
        for (Table<String, String, Boolean> ta : status.values()) {
            bps.addAll(ta.rowKeySet());
            ats.addAll(ta.columnKeySet().stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet()));
        }
        // Process members are limited to the collected numbers, and shared-storage members are
        // excluded.
        members.addCustomFilter(DimTypesEnum.PROCESS.getNumber(), new QFilter("number", QCP.in, bps).and("storagetype", QCP.not_equals, StorageTypeEnum.SHARE.index));
        if (existAuditTrail) {
            members.addCustomFilter(DimTypesEnum.AUDITTRIAL.getNumber(), new QFilter("number", QCP.in, ats));
        }
        Set<Long> deleteSet = new HashSet<>();
        for (Map.Entry<Long, Table<String, String, Boolean>> ts : status.entrySet()) {
            for (String bp : ts.getValue().rowKeySet()) {
                for (String at : ts.getValue().row(bp).keySet()) {
                    // Converts the collected process number to its id through the member cache.
                    long bpid = (Long) members.getMsg(DimTypesEnum.PROCESS.getNumber(), bp, "id");
                    DynamicObject obj = getStatus(ts.getKey(), bpid, ts.getValue().get(bp, at));
                    list.add(obj);
                    // In batch mode, when this process is in scope, old rows for the template
                    // under every process in scope are deleted. For example, scope {1,2} and a
                    // status for process 1 delete the keys tmp+"1"+"0" and tmp+"2"+"0". Otherwise
                    // only the row for the same process is deleted.
                    if (isNeedBatchDealProcess() && processIds.contains(bpid)) {
                        processIds.forEach(id -> {
                            String key = generateKey(obj, id);
                            if (oldMap.get(key) != null) {
                                deleteSet.addAll(oldMap.get(key));
                            }
                        });
                    } else {
                        String key = generateKey(obj, obj.getLong("process"));
                        if (oldMap.get(key) != null) {
                            deleteSet.addAll(oldMap.get(key));
                        }
                    }
                }
            }
        }
        //未收集到任何状态 存在旧数据的过程重新生成通过状态并删除旧数据
        if (status.isEmpty()) {
            // With nothing collected, the ctx template is used instead. Each process in scope that
            // already has a row with audit trail 0 gets a new passing status, and its old rows are
            // deleted.
            long tmpId = (long) ctx.getProperty("tmpId");
            processIds.forEach(p -> {
                // "0" matches the audit trail that getStatus always sets.
                String key = String.valueOf(tmpId) + p + "0";
                if (oldMap.get(key) != null) {
                    DynamicObject obj = getStatus(tmpId, p, true);
                    list.add(obj);
                    deleteSet.addAll(oldMap.get(key));
                }
            });
        }
        // This delete runs at once and outside any transaction with the later save of the returned
        // list.
        DeleteServiceHelper.delete("bcm_status", new QFilter[]{new QFilter("id", QCP.in, deleteSet)});
        return list;

    }

    /**
     * Reads "tmp" and "audittrail" from an object built by getStatus, so the key is the template
     * id, then bpId, then "0", matching the oldMap keys built from query rows.
     */
    private String generateKey(DynamicObject status, long bpId) {
        return status.getString("tmp") + bpId + status.getString("audittrail");
    }


    /**
     * Batch mode means the ctx process list is not empty.
     */
    private boolean isNeedBatchDealProcess() {
        return !CollectionUtils.isEmpty(ctx.getProcessList());
    }


    /**
     * 构建状态对象
     */
    private DynamicObject getStatus(long tmpId, long bpid, boolean pass) {
        // Builds an unsaved status object for one template and process in the ctx scope.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_status");
        obj.set("model", ctx.getProperty("modelId"));
        obj.set("tmp", tmpId);
        obj.set("org", ctx.getProperty("orgId"));
        obj.set("scenario", ctx.getProperty("scenarioId"));
        obj.set("year", ctx.getProperty("yearId"));
        obj.set("period", ctx.getProperty("periodId"));
        long ccyId;
        // A currency on ctx always wins. Without one, an external-report process gets ecId and any
        // other process gets pcId.
        if (ctx.getCurrencyId() == null) {
            ccyId = erptIds.contains(bpid) ? ecId : pcId;
        } else {
            ccyId = ctx.getCurrencyId();
        }
        obj.set("currency", ccyId);
        obj.set("process", bpid);
        obj.set("isnewgenerate", ChkStatusGenEnum.NEW.getGenerateType());
        obj.set("cslscheme", ctx.getProperty("cslSchemeId"));
        if (pass) {
            obj.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
            obj.set("chkresult", ChkStatusEnum.PASS.getStatus());
        } else {
            obj.set("checkedstatus", ChkStatusEnum.UNPASS.getStatus());
            obj.set("chkresult", ChkStatusEnum.UNPASS.getStatus());
        }
        // The noFormula flag overrides only chkresult; checkedstatus keeps its pass or unpass
        // value.
        if (ctx.getProperty("noFormula") != null && (boolean) ctx.getProperty("noFormula")) {
            obj.set("chkresult", ChkStatusEnum.NOFORMULA.getStatus());
        }
        // Audit trail is always 0, which the key logic in getCollectStatusAndDeleteOld relies on.
        obj.set("audittrail", 0);
        CommonSqlMsgUtil.modifi(obj);
        return obj;
    }


    /**
     * The global parameter picks the path. When true, the collected statuses are saved directly;
     * when false, the full synchronization runs, either in this thread or handed off.
     */
    public void save(boolean isSync) {
        boolean isIgnoreScheme = ConfigServiceHelper.getGlobalBoolParam("isTPChkStausIgnoreScheme");
        if (isIgnoreScheme) {
            SaveServiceHelper.save(getStatusObj().toArray(new DynamicObject[0]));
        } else {
            syncStatus(isSync);
        }

    }

    /**
     * Defaults to handing the sync to ThreadPoolService.
     */
    public void save() {
        save(false);
    }

    /**
     * When isSync is true, the locked sync runs in the caller's thread; otherwise it is passed to
     * ThreadPoolService.runInSyncThread.
     */
    public void syncStatus(boolean isSync) {
        if (isSync) {
            run();
        } else {
            ThreadPoolService.runInSyncThread(this::run);
        }
    }

    /**
     * Rebuilds every status in the current scope from the period's check reports, then replaces
     * the old rows in a single transaction.
     */
    private void sync() {

        // Pairs of process number and id for every ERpt and Rpt process; their ids bound both
        // queries and the delete in saveTemplateStatus.
        List<Pair<String, Long>> bpPairs = new ArrayList<>(6);
        String modelNum = ctx.getCubeNumber();
        ParamConstant.ERptProcess.forEach(p -> bpPairs.add(Pair.onePair(p, MemberReader.findProcessMemberByNum(modelNum, p).getId())));
        ParamConstant.RptProcess.forEach(p -> bpPairs.add(Pair.onePair(p, MemberReader.findProcessMemberByNum(modelNum, p).getId())));

        /**
         * 1.获取本期已有的模板状态
         * 2.获取本期所有的核对报告
         * 3.遍历启用的核对公式配置收集模板状态
         * 4.处理没有核对公式的模板
         */
        QFilter commonFilter = new QFilter("model", QCP.equals, ctx.getModelId())
                .and("scenario", QCP.equals, ctx.getScenarioId())
                .and("year", QCP.equals, ctx.getYearId())
                .and("period", QCP.equals, ctx.getPeriodId())
                .and("org", QCP.equals, ctx.getOrgId())
                .and("process", QCP.in, bpPairs.stream().map(p -> p.p2).collect(Collectors.toList()));
        // The currency condition is added only when ctx has a currency; the same filter later
        // scopes the delete, so the delete and the reads cover the same rows.
        if (ctx.getCurrencyId() != null) {
            commonFilter.and("currency", QCP.equals, ctx.getCurrencyId());
        }
        //已有状态对应的模板
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("bcm_status", new QFilter[]{commonFilter}, null, -1);
        // Full objects are loaded by primary key, but only their template ids are used, to find
        // templates that already had a status.
        DynamicObject[] templateOldChkStatus = BusinessDataServiceHelper.load(pkIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_status").getDynamicObjectType());

        Set<Long> checkedTemplateId = new HashSet<>(templateOldChkStatus.length);
        for (DynamicObject dy : templateOldChkStatus) {
            checkedTemplateId.add(dy.getLong("tmp.id"));
        }

        //核对报告 按核对公式收集过程
        DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport", "chkformula.id,process.id,currency.id,chkresulttype",
                new QFilter[]{
                        commonFilter
                });
        // Maps each formula to the set of processes it has reports for, whatever the result.
        Map<Long, Set<Long>> allChkSettingIds = new HashMap<>();
        chkReports.forEach(dy -> allChkSettingIds.computeIfAbsent(dy.getLong("chkformula.id"), k -> new HashSet<>())
                .add(dy.getLong("process.id")));

        //同步状态时传入模板主动去收集
        long templateId = LongUtil.toLong(ctx.getProperty("tmpId"));
        //组织及其共享节点的合并方案
        Set<Long> orgCslSchemeIds = new HashSet<>();
        // The consolidation schemes of the org's entity node and all of its share nodes; they
        // stand in for any formula whose scheme is 0.
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), ctx.getOrg());
        orgCslSchemeIds.add((Long) entityNode.getProperty("cslscheme.id"));
        entityNode.getShareNodes().forEach(node -> orgCslSchemeIds.add((Long) node.getProperty("cslscheme.id")));
        Map<Long, TemplateStatusVO> noFormulaTemplate2Status = new HashMap<>();
        List<DynamicObject> unPassedTemplate = new ArrayList<>();
        List<DynamicObject> passedTemplate = new ArrayList<>();
        List<DynamicObject> noFormulaTemplateNew = new ArrayList<>();
        //所有的都无核对公式也需要处理状态 而不是直接删除
        if (CollectionUtils.isNotEmpty(chkReports)) {
            //核对未通过
            List<DynamicObject> unPassedChkReports = chkReports.stream().filter(dy -> String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()).equals(dy.getString("chkresulttype"))).collect(Collectors.toList());
            // A formula counts as unpassed if any one of its reports is unpassed.
            Set<Long> unPassedChkSettingIds = unPassedChkReports.stream().map(dy -> dy.getLong("chkformula.id")).collect(Collectors.toSet());
            // Only enabled formulas that have a template are kept, so templates whose formulas are
            // disabled fall through to the no-formula group.
            DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting",
                    "id,multitemplate.fbasedataid.id,mulcslscheme.fbasedataid.id",
                    new QFBuilder("id", QCP.in, allChkSettingIds.keySet())
                            .and("status", QCP.equals, CHKFormulaStatusEnum.enable.getIndex())
                            .and("multitemplate.fbasedataid.id", QCP.not_equals, null)
                            .toArray());

            Map<Long, TemplateStatusVO> unPassedTemplate2Status = new HashMap<>();
            Map<Long, TemplateStatusVO> passedTemplate2Status = new HashMap<>();
            // The same template can land in both maps when it has both passing and failing
            // formulas.
            chkSetting.forEach(dy -> {
                if (unPassedChkSettingIds.contains(dy.getLong("id"))) {
                    collectTemplate2Status(unPassedTemplate2Status, dy, allChkSettingIds, orgCslSchemeIds, false);
                } else {
                    collectTemplate2Status(passedTemplate2Status, dy, allChkSettingIds, orgCslSchemeIds, true);
                }
            });

            /**
             * 收集通过的状态可能是相同的合并方案  排除有未通过的状态就不需要重复生成
             */
            passedTemplate2Status.forEach((tempId, templateStatusVO) -> {
                // For each template, schemes that also appear on the unpassed side are dropped, so
                // a fail wins per scheme. For example, passed {A,B} and unpassed {A} leave passed
                // {B}; an emptied set produces no rows.
                if (unPassedTemplate2Status.containsKey(tempId)) {
                    templateStatusVO.getCslSchemeIds().removeIf(cslSchemeId -> unPassedTemplate2Status.get(tempId).getCslSchemeIds().contains(cslSchemeId));
                }
            });

            //之前有状态 现在没有核对公式的模板 置为无核对公式状态
            checkedTemplateId.forEach(id -> {
                // Templates that had a status before but now have no enabled formula with reports
                // become no-formula.
                if (!unPassedTemplate2Status.containsKey(id) && !passedTemplate2Status.containsKey(id)) {
                    collectNoFormulaTemplateStatus(id, orgCslSchemeIds, noFormulaTemplate2Status, bpPairs);
                }
            });

            //同步 当前模板如果无核对公式则应该设置为无核对公式状态
            if (!unPassedTemplate2Status.containsKey(templateId) && !passedTemplate2Status.containsKey(templateId) && !checkedTemplateId.contains(templateId)) {
                // The template passed in through ctx also becomes no-formula when no formula and
                // no prior status covers it.
                collectNoFormulaTemplateStatus(templateId, orgCslSchemeIds, noFormulaTemplate2Status, bpPairs);
            }

            // Rows are built per scheme and process for each group before the single
            // replace-and-save.
            createTemplateStatus(unPassedTemplate2Status, unPassedTemplate);
            createTemplateStatus(passedTemplate2Status, passedTemplate);
            createTemplateStatus(noFormulaTemplate2Status, noFormulaTemplateNew);
            saveTemplateStatus(unPassedTemplate, passedTemplate, noFormulaTemplateNew, commonFilter);


        } else {

            //没有核对报告 之前有状态的模板和当前模板全部改为无核对公式
            checkedTemplateId.forEach(id -> collectNoFormulaTemplateStatus(id, orgCslSchemeIds, noFormulaTemplate2Status, bpPairs));
            // With no reports at all, every previously seen template and the ctx template are
            // marked no-formula.
            if (!checkedTemplateId.contains(templateId)) {
                collectNoFormulaTemplateStatus(templateId, orgCslSchemeIds, noFormulaTemplate2Status, bpPairs);
            }
            createTemplateStatus(noFormulaTemplate2Status, noFormulaTemplateNew);
            saveTemplateStatus(unPassedTemplate, passedTemplate, noFormulaTemplateNew, commonFilter);
        }

    }

    /**
     * Builds a no-formula entry, replacing any earlier one for the same template. Processes come
     * from the ctx "processIds" if not empty, else from the numbers in "report_process_list", else
     * from all pairs. The org scheme set is assigned, not copied, so every no-formula entry shares
     * the same set instance.
     */
    private void collectNoFormulaTemplateStatus(long templateId, Set<Long> orgCslSchemeIds, Map<Long, TemplateStatusVO> noFormulaTemplate2Status, List<Pair<String, Long>> bpIds) {
        TemplateStatusVO templateStatusVO = new TemplateStatusVO(templateId);
        templateStatusVO.setCslSchemeIds(orgCslSchemeIds);
        List<Long> processIds = (List<Long>) ctx.getProperty("processIds");
        if (CollectionUtils.isNotEmpty(processIds)) {
            bpIds.stream().filter(p -> processIds.contains(p.p2)).forEach(p -> templateStatusVO.addProcess(p.p2));
        } else if (ctx.getProperty("report_process_list") != null) {
            Set<String> process = (Set<String>) ctx.getProperty("report_process_list");
            bpIds.stream().filter(p -> process.contains(p.p1)).forEach(p -> templateStatusVO.addProcess(p.p2));
        } else {

            bpIds.forEach(p -> templateStatusVO.addProcess(p.p2));
        }
        noFormulaTemplate2Status.put(templateId, templateStatusVO);
    }

    /**
     * Expands each template entry into one status object per consolidation scheme and process.
     */
    private void createTemplateStatus(Map<Long, TemplateStatusVO> template2Status, List<DynamicObject> templateStatus) {
        //按合并方案与过程的笛卡尔积生成状态
        BiConsumer<Long, TemplateStatusVO> consumer = (tempId, templateStatusVO) -> {
            // Each element is the list [scheme, process]. For example, schemes {S1,S2} and
            // processes {P1} give two rows; if either set is empty, no rows are made.
            Set<List<Long>> clsSchemeProcess = Sets.cartesianProduct(templateStatusVO.getCslSchemeIds(), templateStatusVO.getProcessIds());
            clsSchemeProcess.forEach(cp -> {
                // The pass flag set here is overwritten by saveTemplateStatus according to the
                // group the object belongs to.
                DynamicObject templateChkStatus = getStatus(templateStatusVO.getTemplateId(), cp.get(1), templateStatusVO.isPass());
                templateChkStatus.set("cslscheme", cp.get(0));
                templateStatus.add(templateChkStatus);
            });
        };
        template2Status.forEach(consumer);
    }


    /**
     * Deletes every status in the common scope, then saves the three groups. Each group's flags
     * are set first, overriding what getStatus wrote, including the ctx noFormula override. Any
     * error marks the transaction for rollback and is only logged, so the old rows stay and the
     * caller sees no exception.
     */
    private void saveTemplateStatus(List<DynamicObject> unPassedTemplate, List<DynamicObject> passedTemplate, List<DynamicObject> noFormulaTemplateNew, QFilter commonFilter) {
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("bcm_status", new QFilter[]{commonFilter});
                noFormulaTemplateNew.forEach(dy -> {
                    dy.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
                    dy.set("chkresult", ChkStatusEnum.NOFORMULA.getStatus());
                });

                passedTemplate.forEach(dy -> {
                    dy.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
                    dy.set("chkresult", ChkStatusEnum.PASS.getStatus());
                });
                unPassedTemplate.forEach(dy -> {
                    dy.set("checkedstatus", ChkStatusEnum.UNPASS.getStatus());
                    dy.set("chkresult", ChkStatusEnum.UNPASS.getStatus());
                });
                SaveServiceHelper.save(noFormulaTemplateNew.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(passedTemplate.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(unPassedTemplate.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                LOG.error("save status error!", e);
            }
        }
    }

    /**
     * Merges one formula row into its template's entry. The pass flag is overwritten by each call,
     * but a map only ever receives a single value, so it stays uniform within that map. The lookup
     * in allChkSettingIds always finds the formula, because the setting query was limited to those
     * keys.
     */
    private void collectTemplate2Status(Map<Long, TemplateStatusVO> template2Status, DynamicObject dy, Map<Long, Set<Long>> allChkSettingIds, Set<Long> orgCslSchemeIds, boolean pass) {

        long templateId = dy.getLong("multitemplate.fbasedataid.id");
        long cslSchemeId = dy.getLong("mulcslscheme.fbasedataid.id");

        template2Status.putIfAbsent(templateId, new TemplateStatusVO(templateId));
        TemplateStatusVO templateStatusVO = template2Status.get(templateId);
        // Scheme 0 means the formula applies to all the org's schemes. A copy of the org schemes
        // then replaces any schemes added earlier; for example, {S5} followed by a 0 row becomes
        // the full org set.
        if (cslSchemeId == 0) {
            templateStatusVO.setCslSchemeIds(new HashSet<>(orgCslSchemeIds));
        } else {
            templateStatusVO.addCslScheme(cslSchemeId);
        }
        templateStatusVO.setPass(pass);
        // Processes accumulate as a union over all formulas of the template.
        allChkSettingIds.get(dy.getLong("id")).forEach(templateStatusVO::addProcess);

    }

    /**
     * 加锁同步状态
     */
    private void run() {
        // The key covers cube, org, scenario, year and period, so syncs of the same scope run one
        // at a time.
        String lockKey = String.format("%s|%s|%s|%s|%s", ctx.getCubeNumber(), ctx.getOrg(), ctx.getScenario(), ctx.getYear(), ctx.getPeriod());

        try (DLock lock = DLock.create(lockKey).fastMode()) {
            // Waits up to 3000 ms; if the lock is not acquired, the sync is skipped and only an
            // error is logged.
            boolean locked = lock.tryLock(3 * 1000);
            if (locked) {
                try {
                    sync();
                } catch (Exception e) {
                    // Sync failures are logged and not rethrown; the finally block still releases
                    // the lock.
                    LOG.error("sync chkCheckStatus failed...", e);
                } finally {
                    lock.unlock();
                }
            } else {
                LOG.error("get lock failed!lockKey=" + lockKey);
            }
        }
    }

    /**
     * Per-template accumulator of process ids, consolidation scheme ids and the pass flag;
     * createTemplateStatus turns it into one status per scheme and process.
     */
    static class TemplateStatusVO {
        private long templateId;
        private Set<Long> processIds = new HashSet<>(10);
        private Set<Long> cslSchemeIds = new HashSet<>(10);
        private long currencyId;
        private boolean pass;
        private long orgId;


        public TemplateStatusVO(long templateId) {
            this.templateId = templateId;
        }
        public TemplateStatusVO(long templateId,long orgId) {
            this.templateId = templateId;
            this.orgId = orgId;
        }


        public long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(long templateId) {
            this.templateId = templateId;
        }

        public Set<Long> getProcessIds() {
            return processIds;
        }

        public void setProcessIds(Set<Long> processIds) {
            this.processIds = processIds;
        }

        public Set<Long> getCslSchemeIds() {
            return cslSchemeIds;
        }

        public void setCslSchemeIds(Set<Long> cslSchemeIds) {
            this.cslSchemeIds = cslSchemeIds;
        }

        public long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(long currencyId) {
            this.currencyId = currencyId;
        }

        public boolean isPass() {
            return pass;
        }

        public void setPass(boolean pass) {
            this.pass = pass;
        }

        public void addCslScheme(long cslSchemeId) {
            cslSchemeIds.add(cslSchemeId);
        }

        public void addProcess(long processId) {
            processIds.add(processId);
        }

        public long getOrgId() {
            return orgId;
        }

        public void setOrgId(long orgId) {
            this.orgId = orgId;
        }
    }


}
