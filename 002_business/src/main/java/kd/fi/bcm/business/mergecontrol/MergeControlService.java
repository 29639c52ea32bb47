/*
 * Serves the consolidation control list for one model, scenario, year and period. It builds one
 * status row per org, checks whether merge, calculate or convert may run, and starts those runs
 * through the dispatchers. It also runs check-up checks in parallel, updates check status and
 * evaluates approval permissions. Org sets are narrowed by member permission, merge structure and
 * non-merge settings before use. Progress records in bcm_mergeprogressentity are saved before work
 * is dispatched or threaded, so the dispatched work and the abort helpers can find a run by its
 * record id. Executors and dispatchers receive McContext or ExecuteContext objects built from the
 * FixedItem by the private helpers near the end.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.dispatch.CslServiceDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McCalculateDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McContributionDispatcher;
import kd.fi.bcm.business.allinone.dispatch.McConvertDispatcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.flow.FlowOpService;
import kd.fi.bcm.business.mergecontrol.flow.FlowStepServiceHelper;
import kd.fi.bcm.business.mergecontrol.flow.MergeArchiveExecutor;
import kd.fi.bcm.business.mergecontrol.flow.MergeCancelArchiveExecutor;
import kd.fi.bcm.business.mergecontrol.versioned.DataCancelVersionedExecutor;
import kd.fi.bcm.business.mergecontrol.versioned.DataVersionedExecutor;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class MergeControlService {
    private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(MergeControlService.class);

    private MergeControlService() {

    }

    /**
     * Each call builds a new instance rather than returning a shared one, so each caller gets its
     * own reference to the MergeStatusService used for status reads.
     */
    public static MergeControlService getInstance() {
        return new MergeControlService();
    }

    /**
     * All status reads and initialisation of merge data in this class go through this service,
     * keyed by model, scenario, year, period and org ids.
     */
    private final MergeStatusService mcService = MergeStatusService.getInstance();

    /**
     * Builds one row of entityType per org returned by getOrgTree. The org columns from
     * getProperties("org") are copied over, then the merge-control columns are filled from batch
     * lookups made once before the loop. processType chooses which half of the check-report pair
     * is shown: the EC result when it equals the ERPT adjust type value, the PC result otherwise.
     * If the check-report lookup throws, rows still build, with an empty chkstatus instead of
     * failing the whole list.
     */
    public DynamicObjectCollection queryMergeControlEntity(FixedItem fixedItem, Long pid, EntryType entityType,
                                                           String pageItem, boolean isContainSelf, String processType) {
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        String modelNum = fixedItem.getModelNum();
        DynamicObjectCollection orgTree = getOrgTree(fixedItem, pid, pageItem, isContainSelf);
        DynamicObjectCollection result = new DynamicObjectCollection();
        Set<Long> memberIds = new HashSet<>();
        List<String> memberNumbers = new ArrayList<>();
        // Ids drive the status, check and versioning lookups. Numbers drive the non-merge lookup,
        // whose keys are built from org numbers.
        orgTree.forEach(o -> {
            memberIds.add(o.getLong("id"));
            memberNumbers.add(o.getString("number"));
        });
        // These four batch loads give the loop below map and set lookups, so it issues no per-row
        // queries apart from the member-cache reads.
        final Map<Long, MergeData> mcDataMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, memberIds);
        final Set<String> unAuditOrSet = AdjustmentServiceHelper.collectUnAuditAdjust(modelId, scenarioId, yearId, periodId, orgTree);
        final Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(modelId, scenarioId, yearId, periodId);
        Set<String> nonMergeSet = getNonMerge(modelId, scenarioId, yearId, periodId, memberNumbers);
        Map<Long, Pair<String, String>> chkResult = new HashMap<>(16);
        boolean chkError = false;
        // A failure here is only logged. chkError then forces every row's chkstatus to an empty
        // string instead of a possibly partial result.
        try {
            chkResult = getChkCheckResult(modelId, scenarioId, yearId, periodId, memberIds, processType);
        } catch (Exception e) {
            chkError = true;
            logger.error(e);
        }

        // Only orgs that already have EC data can have flow tasks, so flow records are queried
        // just for those data ids.
        Set<Long> ecDataIdSet = new HashSet<>(mcDataMap.size());
        for (MergeData mergeData : mcDataMap.values()) {
            DynamicObject ecData = mergeData.getEcData();
            if (null != ecData) {
                ecDataIdSet.add(ecData.getLong("id"));
            }
        }
        // latest flow task actor and finish time per ec data
        Map<Long, Pair<String, Date>> flowDetailMap = new HashMap<>(ecDataIdSet.size());
        QFilter filter = new QFilter("bizid", "in", ecDataIdSet);
        try (DataSet lDataSet = QueryServiceHelper.queryDataSet("Query-Flow-Record-l", "bcm_flowtask", "id,bizid,actor.name,finishtime", filter.toArray(), null)) {
            try (DataSet rDataSet = QueryServiceHelper.queryDataSet("Query-Flow-Record-r", "bcm_flowtask", "bizid,finishtime", filter.toArray(), null)) {
                // Finds the newest task per bizid. The right side is grouped to the maximum
                // finishtime per bizid, and joining on both bizid and finishtime keeps only the
                // task rows at that time. Example: bizid 7 has tasks finishing at 09:00 and 11:00,
                // so only the 11:00 row survives and gives the actor shown. If two tasks share the
                // maximum time, the later put in the map wins.
                DataSet oneDataSet = lDataSet.join(rDataSet.groupBy(new String[]{"bizid"}).max("finishtime").finish())
                        .on("bizid", "bizid").on("finishtime", "finishtime")
                        .select(new String[]{"bizid", "actor.name", "finishtime"}).finish();
                oneDataSet.forEachRemaining(row -> flowDetailMap.put(row.getLong("bizid"), Pair.onePair(row.getString("actor.name"), row.getDate("finishtime"))));
            }
        }

        // For a scenario whose node carries isversioned, orgs not in this versioned set display
        // the name of the scenario referenced by quoteNode. Orgs in the set keep the current
        // scenario name and are flagged isversioned.
        Set<String> versionOrgNumbers = MergeEntityService.getInstance().getVersionedOrgs(modelId, scenarioId, yearId, periodId, memberIds);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, scenarioId);
        boolean isSceneQuote = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
        IDNumberTreeNode quoteNode = (IDNumberTreeNode) sceneNode.getProperty("quoteNode");
        for (DynamicObject org : orgTree) {
            long orgId = org.getLong("id");

            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            long baseOrgId = org.getLong("copyfrom");
            // A copyfrom of 0 means the org is not a copy. Merge data source and check results are
            // keyed by the base org, so copies share their source org's settings.
            baseOrgId = baseOrgId == 0 ? orgId : baseOrgId;
            String longNumber = org.getString("longnumber");
            boolean isLeaf = org.getBoolean("isleaf");
            DynamicObject rowObj = new DynamicObject(entityType);
            for (String col : getProperties("org")) {
                rowObj.set(col, org.get(col));
            }
            MergeData mergeData = mcDataMap.get(orgId);
            DynamicObject ecData = mergeData.getEcData();
            DynamicObject pcData = mergeData.getPcData();
            McStatus mcStatus = mergeData.getMergeStatus();
            // The EC flow and PC flow statuses are turned into display text by getFlowName. The
            // isEc flag selects the EC rules or the converted-currency rules.
            String flowStatus = getFlowName(orgNode, mcStatus.getFlow().getStatus(), ecData, true);
            String pcFlowStatus = getFlowName(orgNode, mcStatus.getPcFlow().getStatus(), pcData, false);

            rowObj.set("calculatestatus", mcStatus.getCalculate().getStatus());
            rowObj.set("pccalculatestatus", mcStatus.getConvert().getStatus());
            rowObj.set("flowstatus", flowStatus);
            rowObj.set("pcflowstatus", pcFlowStatus);
            rowObj.set("archivestatus", mcStatus.getArchive().getStatus());
            rowObj.set("isversioned", false);
            String sceneName = sceneNode.getName();
            if (isSceneQuote) {
                boolean isOrgVersioned = versionOrgNumbers.contains(orgNode.getNumber());
                if (!isOrgVersioned) {
                    sceneName = quoteNode.getName();
                } else {
                    rowObj.set("isversioned", true);
                }
            }
            rowObj.set("scenename", sceneName);
            // "A" is the default check status when there is no EC data or its checkstatus is
            // empty.
            String checkStatus = "A";
            if (ecData != null && StringUtils.isNotEmpty(ecData.getString("checkstatus"))) {
                checkStatus = ecData.getString("checkstatus");
            }
            rowObj.set("checkstatus", checkStatus);
            rowObj.set("begintime", ecData == null ? null : ecData.getDate("begintime"));
            rowObj.set("endtime", ecData == null ? null : ecData.getDate("endtime"));
            rowObj.set("modifiername", ecData == null ? null : ecData.getString("modifier.name"));
            rowObj.set("ecdataid", ecData == null ? 0 : ecData.getLong("id"));
            rowObj.set("pcdataid", pcData == null ? 0 : pcData.getLong("id"));
            // The flow detail map is keyed by EC data id (the task's bizid), so the row's own
            // ecdataid is the lookup key. Rows without a match get null actor and time.
            Pair<String, Date> lastFlowDetail = flowDetailMap.get(rowObj.getLong("ecdataid"));
            rowObj.set("flowusername", lastFlowDetail == null ? null : lastFlowDetail.p1);
            rowObj.set("flowtime", lastFlowDetail == null ? null : lastFlowDetail.p2);
            // Without a configured merge data source, a leaf org gets 0 and a non-leaf org gets
            // the SIRpt index. saveMergeProgressInfo uses the same SIRpt default for non-leaf
            // orgs.
            String source = mdsMap.get(baseOrgId);
            if (StringUtils.isNotBlank(source)) {
                rowObj.set("mergedatasource", source);
            } else {
                rowObj.set("mergedatasource", isLeaf ? 0 : MergeDataSourceEnum.SIRpt.getIndex());
            }
            // The last two segments of the long number form the "parent!org" key that getNonMerge
            // returns. Example: "Entity!G1!A1" splits into 3 parts and is cut to "G1!A1". A single
            // segment is a root org, which always gets ismerge "1".
            String[] split = longNumber.split("!");
            if (split.length == 1) {
                rowObj.set("ismerge", "1");
            } else {
                if (split.length > 2) {
                    longNumber = split[split.length - 2] + "!" + split[split.length - 1];
                }
                if (nonMergeSet.contains(longNumber)) {
                    rowObj.set("ismerge", "0");
                } else {
                    rowObj.set("ismerge", "1");
                }
            }
            // Precedence: a failed lookup gives "". No check report for the base org falls back to
            // "C" when calculation succeeded and "B" otherwise. Otherwise one side of the EC/PC
            // pair is used.
            Pair<String, String> chkPair = chkResult.get(baseOrgId);
            String checkResult;
            if (chkError) {
                checkResult = "";
            } else {
                if (chkPair == null) {
                    checkResult = mcStatus.getCalculate().isSuccess() ? "C" : "B";
                } else {
                    checkResult = processType.equals(AdjustTypeEnum.ERPT.getValue()) ? chkPair.p1 : chkPair.p2;
                }
            }
            rowObj.set("chkstatus", checkResult);
            // The org numbered Entity gets no adjuststatus. Every other org gets "1" when its
            // number appears among the orgs with unaudited adjustments, else "0".
            if (!"Entity".equalsIgnoreCase(orgNode.getNumber())) {
                rowObj.set("adjuststatus", unAuditOrSet.contains(orgNode.getNumber()) ? "1" : "0");
            }
            result.add(rowObj);
        }
        return result;
    }

    /**
     * Maps a raw flow status to display text. "C" gives the submit text for both currencies. For
     * EC data with status "B", the text comes from the linked flow task, or the undone text when
     * no task id is stored. Any other EC status gives the undone text. For PC, an org whose parent
     * is missing or is the Entity root keeps an empty string; other orgs get the undone text.
     */
    public String getFlowName(IDNumberTreeNode orgNode, String status, DynamicObject mcData, boolean isEc) {
        String flowStatus = "";
        if ("C".equals(status)) {
            flowStatus = MergeMessage.FLOW_SUBMIT.getText();
        } else {
            if (isEc && mcData != null && "B".equals(status)
            ) {
                long taskId = mcData.getLong("flowtask");
                if (taskId != 0) {
                    flowStatus = FlowStepServiceHelper.getFlowTaskStatus(taskId);
                } else {
                    flowStatus = MergeMessage.FLOW_UNDONE.getText();
                }
            } else if (isEc) {
                flowStatus = MergeMessage.FLOW_UNDONE.getText();
            } else {
                if (orgNode.getParent() == null || "Entity".equals(orgNode.getParent().getNumber())) {
                    // top-level orgs keep an empty converted-currency flow status
                } else {
                    flowStatus = MergeMessage.FLOW_UNDONE.getText();
                }
            }
        }
        return flowStatus;
    }

    /**
     * Gathers the org itself (when isContainSelf is set and the org exists) plus its children. It
     * then drops members the user lacks permission for, filters in place by the merge structure of
     * the period, and applies the non-merge handling of OrgServiceHelper. The order matters:
     * permission filtering replaces the collection, and the later filters mutate that new
     * collection.
     */
    private DynamicObjectCollection getOrgTree(FixedItem fixedItem, Long pid, String pageItem, boolean isContainSelf) {
        DynamicObjectCollection orgTree = new DynamicObjectCollection();
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        String yearNum = fixedItem.getFyNum();
        if (isContainSelf) {
            DynamicObject orgDyn = OrgServiceHelper.getOrg(modelId, pid);
            if (orgDyn != null) {
                orgTree.add(orgDyn);
            }
        }
        // The show_table page lists all descendants; every other page item lists only direct
        // children.
        if (!"show_table".equals(pageItem)) {
            orgTree.addAll(OrgServiceHelper.getOrgChildren(modelId, pid));
        } else {
            orgTree.addAll(OrgServiceHelper.getAllOrgChildren(modelId, pid));
        }
        Set<Long> noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree", modelId);
        List<DynamicObject> dynList = orgTree.stream().filter(o -> !noPermMembers.contains(o.getLong("id"))).collect(Collectors.toList());
        orgTree = new DynamicObjectCollection();
        orgTree.addAll(dynList);
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgTree);
        OrgServiceHelper.dealNoMergeOrgList(orgTree, modelId, scenarioId, yearId, periodId);
        return orgTree;
    }

    /**
     * With a real org id, returns the scheme linked on that org. With a null or 0 id, returns the
     * model's scheme numbered DefaultScheme. In both branches "0" is returned when no row is
     * found.
     */
    public String getSchemeById(Long modelId, Long orgId) {
        if (orgId != null && orgId != 0) {
            QFilter qf = new QFilter("id", "=", orgId);
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_entitymembertree",
                    "id,cslscheme.id as cslschemeid", qf.toArray());
            return dyn == null ? "0" : dyn.getString("cslschemeid");
        } else {
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("number", "=", "DefaultScheme");
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_cslscheme",
                    "id as cslschemeid,number", qf.toArray());
            return dyn == null ? "0" : dyn.getString("cslschemeid");
        }
    }

    /**
     * Returns the name of the scheme linked to the org, or an empty string when the org row is not
     * found.
     */
    public String getSchemeNameById(Long orgId) {
        QFilter qf = new QFilter("id", "=", orgId);
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_entitymembertree",
                "id,cslscheme.name as cslschemename", qf.toArray());
        return dyn == null ? "" : dyn.getString("cslschemename");
    }

    /**
     * Returns "parentNumber!orgNumber" keys of merge structure entries marked as not merged.
     */
    private Set<String> getNonMerge(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> memberNumbers) {
        // Only rows whose ismerge is false are selected, so the returned keys name exactly the
        // parent-child pairs excluded from merging in this period.
        QFBuilder qFilter = new QFBuilder("model", "=", modelId)
                .and("scenario", "=", scenarioId)
                .and("year", "=", yearId)
                .and("period", "=", periodId)
                .and("orgnumber", "in", memberNumbers)
                .add("ismerge", "=", false);
        DynamicObjectCollection dynColl = QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,orgpnumber,ismerge", qFilter.toArray());
        return dynColl.stream().map(dyn -> dyn.getString("orgpnumber") + "!" + dyn.getString("orgnumber")).collect(Collectors.toSet());

    }

    /**
     * Returns "parent!org" keys that are not merged, from two sources: merge-structure rows marked
     * as not merged, and orgs whose parent has label storage. With null orgNumbers, the candidates
     * are all model orgs except the root, shared-storage orgs, orgs with status "A" and
     * exchange-rate orgs, filtered by the period's merge structure. Otherwise only the given
     * numbers (status not "A") are read. In that case the label check is limited to them and the
     * merge-structure query uses the numbers exactly as passed.
     */
    public Set<String> getNonMergeOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers) {
        DynamicObjectCollection orgs;
        if (orgNumbers == null) {
            QFBuilder qf = new QFBuilder("model", "=", modelId)
                    .add("number", "!=", "Entity")
                    .add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex())
                    .and("status", "!=", "A")
                    .add("isexchangerate", "=", "0");
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number, parent.storagetype",
                    qf.toArray());
            IDNumberTreeNode fyMember = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId);
            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyMember.getNumber(), periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgs);
        } else {
            QFBuilder qf = new QFBuilder("model", "=", modelId)
                    .add("number", "in", orgNumbers)
                    .and("status", "!=", "A");
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number, parent.storagetype",
                    qf.toArray());
        }
        // orgs under a label parent are never merged
        Set<String> lableOrgs = new HashSet<>();
        orgs.forEach(o -> {
            if (!"Entity".equals(o.getString("number"))
                    && StorageTypeEnum.LABEL.getOIndex().equals(o.getString("parent.storagetype"))) {
                lableOrgs.add(o.getString("parent.number") + "!" + o.getString("number"));
            }
        });
        // The merge-structure query uses the caller's numbers when given, or the numbers of every
        // candidate org found above.
        Collection<String> queryNumbers = orgNumbers != null ? orgNumbers
                : orgs.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
        Set<String> nonMergeOrgs = getNonMerge(modelId, scenarioId, yearId, periodId, queryNumbers);
        nonMergeOrgs.addAll(lableOrgs);
        return nonMergeOrgs;
    }

    /**
     * Resolves the process member numbers for a process category into ids within the model. An
     * unknown category gives an empty number set, so nothing matches.
     */
    public Set<Long> getRealProcessIds(String processNum, long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "in", getRealProcessSet(processNum));
        DynamicObjectCollection processCol = QueryServiceHelper.query("bcm_processmembertree", "id,number", new QFilter[]{qFilter});
        Set<Long> processIds = new HashSet<>(processCol.size());
        for (DynamicObject process : processCol) {
            processIds.add(process.getLong("id"));
        }
        return processIds;
    }

    /**
     * Maps a process category to the process member numbers counted under it. A null category is
     * treated as "erpt", and an unknown category returns an empty set. getChkCheckResult relies on
     * these sets to tell EC-side reports ("erpt") from PC-side reports ("rpt" or the given
     * category).
     */
    public Set<String> getRealProcessSet(String processNum) {
        Set<String> realProcess = new HashSet<>(10);
        if (processNum == null) {
            processNum = "erpt";
        }
        switch (processNum) {
            case "erpt":
                realProcess.add("EIRpt");
                realProcess.add("ERAdj");
                realProcess.add("ERpt");
                break;
            case "rpt":
                realProcess.add("IRpt");
                realProcess.add("RAdj");
                realProcess.add("Rpt");
                break;
            case "arpt":
                realProcess.add("ADJ");
                realProcess.add("ARPT");
                break;
            case "prpt":
                realProcess.add("CADJ");
                realProcess.add("PRPT");
                break;
            case "eje":
                realProcess.add("EJE");
                realProcess.add("EIT");
                realProcess.add("EICA");
                realProcess.add("EOther");
                realProcess.add("EOE");
                realProcess.add("ECF");
                break;
            case "cctotal":
                realProcess.add("CC");
                realProcess.add("CCADJ");
                realProcess.add("CCTotal");
                break;
            default:
                break;
        }
        return realProcess;
    }

    /**
     * Returns column names by group: "org" gives the columns copied from the org tree,
     * "mergecontrol" gives the computed status columns, and null gives both in that order.
     * queryMergeControlEntity copies exactly the "org" group, so a column added there must exist
     * on both the org rows and the row entity type.
     */
    public List<String> getProperties(String propType) {
        List<String> properties = new ArrayList<>(20);
        if (propType == null || "org".equals(propType)) {
            properties.add("id");
            properties.add("number");
            properties.add("longnumber");
            properties.add("name");
            properties.add("memberid");
            properties.add("level");
            properties.add("isleaf");
            properties.add("currencyname");
            properties.add("currencynumber");
        }
        if (propType == null || "mergecontrol".equals(propType)) {
            properties.add("mergedatasource");
            properties.add("calculatestatus");
            properties.add("pccalculatestatus");
            properties.add("flowstatus");
            properties.add("pcflowstatus");
            properties.add("checkstatus");
            properties.add("archivestatus");
            properties.add("chkstatus");
            properties.add("adjuststatus");
            properties.add("begintime");
            properties.add("endtime");
            properties.add("modifiername");
            properties.add("ecdataid");
            properties.add("pcdataid");
            properties.add("scenename");
            properties.add("isversioned");
            properties.add("ismerge");
            properties.add("flowusername");
            properties.add("flowtime");
        }

        return properties;
    }

    /**
     * Serialises the processing check per model with a distributed lock named after the model id,
     * waiting up to 10000 ms. When the lock is obtained, the helper's result is returned.
     * Otherwise the method falls through to an empty ResultBox.
     */
    public ResultBox checkOnProcessing(FixedItem ctx) {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        long orgId = ctx.getOrgId();

        try (DLock lock = DLock.create("MergeControl-" + modelId)) {
            try {
                if (lock.tryLock(10000)) {
                    return MergeProgressHelper.checkOnProcessing(modelId, orgId, scenarioId, yearId, periodId);
                }
            } finally {
                lock.unlock();
            }
        }
        return ResultBox.of();
    }


    /**
     * Starts a one-key merge for the selected org. It builds the execution context, saves the
     * progress record, prepares parent and child status data, then runs the dispatcher on a pool
     * thread. The returned progress id lets callers poll the run; null is returned when the flow
     * state blocks the merge.
     */
    public Long executeCslInOne(FixedItem fixedItem, MergeCondition condition) {
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long iFyId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        long orgId = fixedItem.getOrgId();

        String modelNum = fixedItem.getModelNum();

        McStatus status = MergeStatusHelper.getMcStatus(modelId, scenarioId, iFyId, periodId, orgId);
        // A merge proceeds only when the EC flow is in the none state or the needed state; any
        // other flow state returns null before a progress record is created.
        if (!status.getFlow().isNone() && !status.getFlow().isNeeded()) {
            return null;
        }
        ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
        // The progress record is saved before the thread starts. Its id goes into the context and
        // is registered with the shutdown hook, so the run can be tracked and marked if the JVM
        // stops.
        DynamicObject mergeProgress = saveMergeProgressInfo(fixedItem, ctx.getUserId(), orgId);
        long progressId = mergeProgress.getLong("id");
        ctx.setProgressId(progressId);
        ctx.setCslInOne(true);
        ctx.setEntryCtx(true);
        ctx.setEntryOrgId(orgId);
        JVMShutdownHook.monitorProgress(progressId);
        // Failures while refreshing parent and child status are only logged; the dispatch below
        // still runs.
        try {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            DynamicObjectCollection orgParents = MergeControlHelper.getOrgParents(modelId, orgNode.getLongNumber(), false);
            Collection<Long> parentIds = orgParents.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            // The parents found from the org's long number get their calculation status reset in
            // one batch, since a new merge below them changes their inputs.
            MergeStatusHelper.batchUpdateCalcStatus(modelId, scenarioId, iFyId, periodId, parentIds);
            DynamicObjectCollection orgChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
            EntityVersioningUtil.filterVersionOrgTree(orgChildren, modelId, iFyId, periodId, scenarioId);
            List<Long> childIds = orgChildren.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, scenarioId);
            boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
            // In a versioned scenario, only descendants in the versioned set keep their ids for
            // data initialisation; the rest are removed by number lookup.
            if (isVersioned) {
                Set<String> parentVersionOrgs = MergeEntityService.getInstance().getVersionedOrgs(modelId, scenarioId, iFyId, periodId, childIds);
                childIds.removeIf(o -> {
                    IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, o);
                    return !parentVersionOrgs.contains(org.getNumber());
                });
            }
            mcService.batchInitMcData(modelId, scenarioId, iFyId, periodId, childIds);
        } catch (Exception e) {
            logger.error("UpdateParentsStatus error: ", e);
        }
        // Runs asynchronously, so this method returns as soon as the task is queued. Completion is
        // reported through the progress record, not the return value.
        ThreadPoolService.runInThread(() -> new CslServiceDispatcher().dispatchService(ctx));
        return progressId;
    }

    /**
     * Runs a one-key merge with the default condition, which forces execution and skips no rule,
     * check or elimination step.
     */
    public Long execAllMerge(FixedItem fixedItem) {
        MergeCondition condition = defaultMergeCondition();
        return executeCslInOne(fixedItem, condition);
    }

    /**
     * A null condition is replaced by defaultMergeCondition, so a merge is never started with a
     * null condition from here.
     */
    public Long execAllMerge(FixedItem fixedItem, MergeCondition condition) {
        if (condition == null) {
            condition = defaultMergeCondition();
        }
        return executeCslInOne(fixedItem, condition);
    }

    /**
     * Every condition is set to 2. In fillExecuteContext, 2 on the merge condition turns on forced
     * execution, and each skip flag needs the value 1. So this condition forces the run and skips
     * nothing.
     */
    public MergeCondition defaultMergeCondition() {
        MergeCondition condition = new MergeCondition();
        condition.setMergeCondition(2);
        condition.setEcRuleCondition(2);
        condition.setPcRuleCondition(2);
        condition.setInterCheckCondition(2);
        condition.setIntrElimCondition(2);
        condition.setCommonPaperElimCondition(2);
        condition.setInvElimCondition(2);
        return condition;
    }

    /**
     * Gathers blocking messages for a merge on one org. An archived merge flow and a submitted EC
     * flow each add a message, so both can appear together. The processing check is then appended
     * through a supplier that calls checkOnProcessing.
     */
    public ResultBox checkMerge(FixedItem fixedItem, OpItemEnum opEnum) {
        ResultBox result = ResultBox.of();
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long fyId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        long orgId = fixedItem.getOrgId();
        String msg;

        McStatus mcStatus = MergeStatusHelper.getMcStatus(modelId, scenarioId, fyId, periodId, orgId);
        if (mcStatus.getArchive().isArchive()) {
            msg = String.format(ResManager.loadKDString("\u6240\u9009\u7ec4\u7ec7\u5408\u5e76\u6d41\u7a0b\u5df2\u5f52\u6863\uff0c\u4e0d\u53ef\u6267\u884c\u201c%s\u201d\u64cd\u4f5c\u3002", "MergeControlService_13", "fi-bcm-business"), opEnum.getName());
            result.add(msg);
        }
        if (mcStatus.getFlow().isSubmit()) {
            msg = String.format(ResManager.loadKDString("\u6240\u9009\u7ec4\u7ec7\u7684\u9ed8\u8ba4\u5e01\u62a5\u8868\u5408\u5e76\u6d41\u7a0b\u201c\u5df2\u63d0\u4ea4\u201d\uff0c\u4e0d\u53ef\u6267\u884c\u201d%s\u201c\u64cd\u4f5c\u3002", "MergeControlService_12", "fi-bcm-business"), opEnum.getName());
            result.add(msg);
        }
        result.append((Supplier<ResultBox>) () -> checkOnProcessing(fixedItem));

        return result;
    }

    /**
     * Checks blocking states for the selected orgs before calculate or convert. In a quote
     * scenario only versioned orgs are checked. Convert is blocked by any submitted PC flow. Other
     * operations are blocked by any archived flow or any submitted EC flow. A last supplier blocks
     * calculate when any selected org is not a leaf.
     */
    public ResultBox checkCalculate(FixedItem fixedItem, OpItemEnum opEnum) {
        ResultBox result = ResultBox.of();
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long fyId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        Collection<SimpleItem> orgList = fixedItem.getOrgList();
        // The filtered list replaces orgList, so both the status checks and the leaf check below
        // see only versioned orgs.
        if (MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
            orgList = orgList.stream().filter(e ->
                    MergeControlHelper.isVersionedOrg(modelId, scenarioId, fyId, periodId, e.getId())).collect(Collectors.toList());
        }
        Map<Long, McStatus> mcStatusMap = MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, fyId, periodId,
                orgList.stream().map(o -> o.getId()).collect(Collectors.toList()));
        if (OpItemEnum.EXEC_CONVERT == opEnum) {

            boolean hasCvtFlowSuccess = mcStatusMap.values().stream().anyMatch(s -> s.getPcFlow().isSubmit());
            if (hasCvtFlowSuccess) {
                String msg = String.format(ResManager.loadKDString("\u6240\u9009\u7ec4\u7ec7\u7684\u6298\u7b97\u5e01\u62a5\u8868\u5408\u5e76\u6d41\u7a0b\u201c\u5df2\u63d0\u4ea4\u201d\uff0c\u4e0d\u53ef\u6267\u884c\u201c%s\u201d\u64cd\u4f5c\u3002", "MergeControlService_14", "fi-bcm-business"), opEnum.getName());
                result.add(msg);
            }
        } else {
            boolean hasFlowArchive = mcStatusMap.values().stream().anyMatch(s -> s.getArchive().isArchive());
            boolean hasFlowSuccess = mcStatusMap.values().stream().anyMatch(s -> s.getFlow().isSubmit());
            if (hasFlowArchive) {
                String msg = String.format(ResManager.loadKDString("\u6240\u9009\u7ec4\u7ec7\u5408\u5e76\u6d41\u7a0b\u5df2\u5f52\u6863\uff0c\u4e0d\u53ef\u6267\u884c\u201c%s\u201d\u64cd\u4f5c\u3002", "MergeControlService_13", "fi-bcm-business"), opEnum.getName());
                result.add(msg);
            }
            if (hasFlowSuccess) {
                String msg = String.format(ResManager.loadKDString("\u6240\u9009\u7ec4\u7ec7\u7684\u9ed8\u8ba4\u5e01\u62a5\u8868\u5408\u5e76\u6d41\u7a0b\u201c\u5df2\u63d0\u4ea4\u201d\uff0c\u4e0d\u53ef\u6267\u884c\u201d%s\u201c\u64cd\u4f5c\u3002", "MergeControlService_12", "fi-bcm-business"), opEnum.getName());
                result.add(msg);
            }
        }

        // calculating is only allowed when every selected org is a leaf
        Collection<SimpleItem> finalOrgList = orgList;
        // The leaf scan runs for every operation, but only EXEC_CALCULATE turns a non-leaf org
        // into a message; a null return adds nothing.
        result.add(() -> {
            String msg1 = null;
            boolean isLeaf = true;
            for (SimpleItem org : finalOrgList) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, org.getId());
                if (!orgNode.isLeaf()) {
                    isLeaf = false;
                    break;
                }
            }
            if (OpItemEnum.EXEC_CALCULATE == opEnum && !isLeaf) {
                msg1 = String.format(ResManager.loadKDString("\u6240\u9009\u7ec4\u7ec7\u7684\u8ba1\u7b97\u72b6\u6001\u672a\u6ee1\u8db3\u6267\u884c\u201c%s\u201d\u7684\u6761\u4ef6\uff0c\u8bf7\u6267\u884c\u201c\u667a\u80fd\u5408\u5e76\u201d\u64cd\u4f5c\u3002", "MergeControlService_11", "fi-bcm-business"), opEnum.getName());
            }
            return msg1;
        });
        return result;
    }


    /**
     * Creates one progress record per selected org, stored in the context under "progressIds" as
     * org id to record id, then hands the context to the calculate dispatcher.
     */
    public void executeCalculate(FixedItem fixedItem, MergeCondition condition) {
        ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
        fillCtxProgressIds(fixedItem, ctx, MergeTaskTypeEnum.Calculate.getCode());
        new McCalculateDispatcher().dispatchService(ctx);
    }

    /**
     * Uses the three-argument saveProgressInfo, so each record's counts cover the org's
     * descendants in the merge structure.
     */
    private void fillCtxProgressIds(FixedItem fixedItem, ExecuteContext ctx, String taskType) {
        Map<Long, Long> progressIds = new HashMap<>(fixedItem.getOrgList().size());
        fixedItem.getOrgList().forEach(org -> {
            DynamicObject dyn = saveProgressInfo(fixedItem, org.getId(), taskType);
            progressIds.put(org.getId(), dyn.getLong("id"));
        });
        ctx.put("progressIds", progressIds);
    }

    /**
     * The record counts only the context org itself, as one leaf or one non-leaf org, and its id
     * becomes the context's single progress id.
     */
    public void fillCtxProgressIdByLeafOrg(FixedItem fixedItem, ExecuteContext ctx, String taskType) {
        DynamicObject dyn = saveProgressInfo(fixedItem, ctx.getOrg().getId(), taskType, false);
        ctx.setProgressId(dyn.getLong("id"));
    }

    /**
     * The record's counts cover the context org's descendants in the merge structure, unlike the
     * leaf variant above.
     */
    public void fillCtxProgressIdForMergeSum(FixedItem fixedItem, ExecuteContext ctx, String taskType) {
        DynamicObject dyn = saveProgressInfo(fixedItem, ctx.getOrg().getId(), taskType, true);
        ctx.setProgressId(dyn.getLong("id"));
    }

    /**
     * Creates no progress records and calls doDispatchService directly on the calculate
     * dispatcher.
     */
    public void syncExecuteCalculate(FixedItem fixedItem, MergeCondition condition) {
        ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
        new McCalculateDispatcher().doDispatchService(ctx);
    }

    /**
     * Sets only the EC rule condition to 2 and the check condition to 1; the merge condition keeps
     * whatever MergeCondition starts with.
     */
    public MergeCondition getDefaultCalculateCondition() {
        MergeCondition calculateCondition = new MergeCondition();
        calculateCondition.setEcRuleCondition(2);
        calculateCondition.setCheckCondition(1);
        return calculateCondition;
    }


    /**
     * Same flow as executeCalculate, but with Convert task records and the convert dispatcher.
     */
    public void executeConvert(FixedItem fixedItem, MergeCondition condition) {
        ExecuteContext ctx = fillExecuteContext(fixedItem, condition);
        fillCtxProgressIds(fixedItem, ctx, MergeTaskTypeEnum.Convert.getCode());
        new McConvertDispatcher().dispatchService(ctx);
    }

    /**
     * Always forces execution and saves one Contribution progress record for the context org. The
     * operation log is written once dispatchService returns, with the success status name in its
     * text.
     */
    public void execContribution(FixedItem fixedItem) {
        ExecuteContext ctx = fillExecuteContext(fixedItem, true);

        DynamicObject dyn = saveProgressInfo(fixedItem, ctx.getOrg().getId(), MergeTaskTypeEnum.Contribution.getCode());
        ctx.setProgressId(dyn.getLong("id"));
        new McContributionDispatcher().dispatchService(ctx);
        Long modelId = ctx.getModel().getId();
        Long orgId = ctx.getOrg().getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        String opDescription = orgNode.getNumber() + " " + orgNode.getName() + " " + OpItemEnum.EXEC_CONTRIBUTION.getName() + ResultStatusEnum.SUCCESS.getName();
        OperationLogUtil.writeOperationLog(OpItemEnum.EXEC_CONTRIBUTION.getName(), opDescription, modelId, "bcm_mergecontrollist");
    }

    /**
     * Delegates with containsChild set to true, so counts include the org's descendants.
     */
    public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType) {
        return saveProgressInfo(fixedItem, orgId, taskType, true);
    }

    /**
     * Saves a processing record for the user, org and period, holding leaf and non-leaf counts.
     * With containsChild, the counts come from the org's descendants after merge-structure
     * filtering. Without it, the org alone counts as 1 leaf or 1 non-leaf, and an org not in the
     * member cache leaves both counts at 0. For check-up tasks, matching running records are
     * aborted first.
     */
    public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType, boolean containsChild) {
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        String yearNumber = fixedItem.getFyNum();
        int leafCount = 0;
        int subCount = 0;
        if (containsChild) {
            DynamicObjectCollection orgChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNumber, periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);

            for (DynamicObject org : orgChildren) {
                if (org.getBoolean("isleaf")) {
                    leafCount++;
                } else {
                    subCount++;
                }
            }
        } else {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
            if (org != IDNumberTreeNode.NotFoundTreeNode) {
                if (org.isLeaf()) {
                    leafCount = 1;
                } else {
                    subCount = 1;
                }
            }
        }
        // a new check-up run aborts the same user's still-running check-up for this org
        if (MergeTaskTypeEnum.CheckUp.getCode().equals(taskType)) {
            // The match includes the leaf and non-leaf counts. Example: a running check of the org
            // alone (1 leaf, 0 sub) is not aborted by a new run over its whole subtree with
            // different counts.
            QFBuilder filter = new QFBuilder("userid", "=", RequestContext.get().getCurrUserId());
            filter.add("orgid", "=", orgId);
            filter.add("fstatus", "=", ProgressStatusEnum.PROCESSING.getCode());
            filter.add("tasktype", "=", taskType);
            filter.add("issueid", "=", modelId);
            filter.add("scenarioid", "=", scenarioId);
            filter.add("yearid", "=", yearId);
            filter.add("periodid", "=", periodId);
            filter.add("orgleafcount", "=", leafCount);
            filter.add("orgsubcount", "=", subCount);
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_mergeprogressentity", filter.toArray(), null, -1);
            List<Long> ids = primaryKeys.stream().map(LongUtil::toLong).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(ids)) {
                // Marks the old runs as terminating and raises their abort flag. Running
                // checkUpChk threads read that flag and stop early.
                MergeProgressHelper.updateStatus(ProgressStatusEnum.TERMING.getCode(), ids);
                AbortThreadHelper.setMergerProcessAbortFlag(ids);
            }
        }
        // Unlike saveMergeProgressInfo, no id is set here; callers read the id from the returned
        // object after the save.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_mergeprogressentity");
        obj.set("userid", RequestContext.get().getCurrUserId());
        obj.set("orgid", orgId);
        obj.set("fstatus", ProgressStatusEnum.PROCESSING.getCode());
        obj.set("tasktype", taskType);
        obj.set("issueid", modelId);
        obj.set("scenarioid", scenarioId);
        obj.set("yearid", yearId);
        obj.set("periodid", periodId);
        obj.set("orgleafcount", leafCount);
        obj.set("orgsubcount", subCount);
        obj.set("begintime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }


    /**
     * Handles orgs one after another. Each org gets its own check-up record, and checkUpChk blocks
     * until that org's checks finish before the next org starts.
     */
    public void batchCheckUpChk(FixedItem fixedItem, boolean containsChild, String autoCalFlag) {
        fixedItem.getOrgList().forEach(org -> {
            SimpleItem orgSI = SimpleItem.newOne(org.getId(), org.getNumber());
            DynamicObject dyn = saveProgressInfo(fixedItem, org.getId(), MergeTaskTypeEnum.CheckUp.getCode(), containsChild);
            checkUpChk(fixedItem, orgSI, dyn.getLong("id"), containsChild, autoCalFlag);
        });
    }

    /**
     * The operation type comes from the "stageoptype" entry. Any non-null "isIgnoreOrgEffect"
     * value, false included, turns on ignoring org effect before the flow operation is submitted.
     */
    public ResultBox stageOp(FixedItem fixedItem, Map<String, Object> dataMap) {
        McContext mcContext = getMcContext(fixedItem);
        mcContext.setDataMap(dataMap);
        String opType = (String) dataMap.get("stageoptype");
        if (dataMap.get("isIgnoreOrgEffect") != null) {
            mcContext.setIgnoreOrgEffect(true);
        }
        FlowOpService flowService = new FlowOpService(mcContext, opType);
        return flowService.doSubmit();
    }

    /**
     * Builds a context for the selected orgs and submits it to the archive executor; the
     * executor's ResultBox is returned unchanged.
     */
    public ResultBox archive(FixedItem fixedItem) {
        McContext mcContext = getMcContext(fixedItem);
        IMergeExecutor srv = new MergeArchiveExecutor();
        return srv.doSubmit(mcContext);
    }

    /**
     * Builds a context for the selected orgs and submits it to the cancel-archive executor.
     */
    public ResultBox cancelArchive(FixedItem fixedItem) {
        McContext mcContext = getMcContext(fixedItem);
        IMergeExecutor srv = new MergeCancelArchiveExecutor();
        return srv.doSubmit(mcContext);
    }

    /**
     * Decides approval permission from the map built by getApprPerm. A null map or an org with no
     * entry allows. A stored permission class of 0 denies. Otherwise the user's access to that
     * class is checked for the step id. getApprPerm returns an empty map for root users and null
     * values for orgs without a permission record, so both of those cases allow.
     */
    public boolean checkApprPerm(Map<String, DynamicObject> org2Perm, String orgNumber, Long flowstepId) {
        if (org2Perm == null) {
            return true;
        }
        DynamicObject permclass = org2Perm.get(orgNumber);
        if (permclass == null) {
            return true;
        }
        if (permclass.getLong("permclass") == 0) {
            return false;
        }
        return PermClassEntityHelper.isAuth(RequestContext.get().getCurrUserId(), permclass.getLong("permclass"), String.valueOf(flowstepId));

    }

    /**
     * Checks whether the user may act on the org's flow at the given step sort.
     *
     * @param flowSort sort of the current flow step, -1 while processing
     * @param orgId    org id
     */
    public boolean hasStepAuth(long modelId, Long userId, int flowSort, Long orgId) {
        // A sort of 100 marks a back step, and 98 is the flow sort checked against it. A sort of
        // -1 means the flow is still processing, which always allows.
        final int STEP_BACK = 100;
        final int STEP_SUBMIT = 98;
        final int STEP_PROCESSING = -1;
        if (flowSort == STEP_PROCESSING) {
            return true;
        }
        // Lookups are cached in ThreadCache under these keys, so repeated calls in one thread
        // reuse the first query results. A model with no auth info rows at all allows every step.
        boolean hasData = ThreadCache.get("auth_info_exists_" + modelId, () -> {
            return QueryServiceHelper.exists("bcm_auth_info",
                    new QFilter("model", "=", modelId).toArray());
        });
        if (!hasData) {
            return true;
        }
        Set<Long> modelIds = ThreadCache.get("getLimitedModelListByUser", () -> {
            return MemberPermHelper.getLimitedModelListByUser();
        });
        // Models in the user's limited model list are allowed without further checks.
        if (modelIds.contains(modelId)) {
            return true;
        }
        Map<Long, Long> permMap = ThreadCache.get("getAllPermissionByModel_" + modelId, () -> {
            QFilter range = new QFilter("model", "=", modelId)
                    .and("entityname", "=", "bcm_entitymembertree");
            String fields = "entityid," +
                    "permclass.id";
            DynamicObjectCollection permColl =
                    QueryServiceHelper.query("bcm_permclass_entity", fields, range.toArray());
            return permColl.stream().collect(Collectors.toMap(k ->
                            k.getLong("entityid"),
                    v -> v.getLong("permclass.id"),
                    (dy1, dy2) -> dy1));
        });
        // When the model has no permission classes on orgs, or this org has none, the step is
        // allowed. Only an org with a class goes on to the user's auth info.
        if (permMap.isEmpty()) {
            return true;
        }
        Long permClassId = permMap.get(orgId);
        if (permClassId == null) {
            return true;
        }
        // The auth rows are those granted to the user, their groups, or groups related to those
        // groups, grouped by auth class id.
        Map<Long, List<DynamicObject>> authInfoMap = ThreadCache.get("getAuthInfoListByUserGroup_" + modelId, () -> {
            Set<Long> userorgroup = new HashSet<>(10);
            userorgroup.add(userId);
            Set<Long> groupid = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
            Set<String> grouprelid = PermClassEntityHelper.getRelGroupIds(
                    groupid.stream().map(String::valueOf).collect(Collectors.toSet()));
            userorgroup.addAll(groupid);
            userorgroup.addAll(grouprelid.stream().map(Long::valueOf).collect(Collectors.toSet()));
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("users", "in", userorgroup);
            String selectFields = "authclass.id,level1,level2,level3,level4,level5,level6,level7,level8,level9,level10,level11,level12,level13,level14";
            List<DynamicObject> authInfoList1 = QueryServiceHelper.query("bcm_auth_info", selectFields, qf.toArray());
            return authInfoList1.stream().collect(Collectors.groupingBy(o -> o.getLong("authclass.id")));
        });
        List<DynamicObject> authInfoList = authInfoMap.get(permClassId);
        // The org has a permission class, but none of the user's auth rows belong to it, so the
        // step is denied.
        if (authInfoList == null) {
            return false;
        }
        DynamicObjectCollection flowSteps = ThreadCache.get("FlowStepApprovalInfo_" + modelId, () -> {
            return FlowStepServiceHelper.getFlowSteps(modelId);
        });
        Map<String, DynamicObject> flowStepMap = flowSteps.stream().collect(Collectors.toMap(dy -> dy.getString("id"), Function.identity(), (dy1, dy2) -> dy1));
        for (DynamicObject auth : authInfoList) {
            // Each auth row can name up to 14 flow steps. A back step (sort 100) grants only when
            // flowSort is 98. Any other step grants when the current sort is below it. Example:
            // flowSort 3 with a granted step of sort 5 allows, while flowSort 5 with the same step
            // does not.
            for (int j = 1; j <= 14; j++) {
                String authLevel = auth.getString("level" + j);
                if (!StringUtils.isBlank(authLevel) && flowStepMap.get(authLevel) != null) {
                    DynamicObject stepDyn = flowStepMap.get(authLevel);
                    int sort = stepDyn.getInt("sort");

                    if (sort == STEP_BACK && flowSort == STEP_SUBMIT) {
                        return true;
                    }
                    if (sort != STEP_BACK && flowSort < sort) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Builds org number to permission-class row for approval checks. A user with root permission
     * on the model gets an empty map, which checkApprPerm treats as allowed.
     */
    public Map<String, DynamicObject> getApprPerm(long modelId, Set<String> orgNumbers) {
        if (MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId))) {
            return new HashMap<>();
        }
        Map<String, DynamicObject> org2Perm = new HashMap<>(16);
        QFilter filter = new QFilter("number", "in", orgNumbers);
        filter.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        filter.and("model", "=", LongUtil.toLong(modelId));
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree", "id, number", filter.toArray());
        // Expects org numbers to be unique in the model outside shared storage; a repeated number
        // makes Collectors.toMap throw IllegalStateException.
        Map<String, Long> orgNumber2Id = query.stream().collect(Collectors.toMap(o -> o.getString("number"), o -> o.getLong("id")));

        QFilter perFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        perFilter.and("entityname", "=", "bcm_entitymembertree");
        perFilter.and("entityid", "in", orgNumber2Id.values());
        DynamicObjectCollection dc = QueryServiceHelper.query("bcm_permclass_entity", "entityid, permclass", perFilter.toArray());
        Map<Long, DynamicObject> orgId2Permclass = dc.stream().collect(Collectors.toMap(o -> o.getLong("entityid"), o -> o, (o1, o2) -> o1));
        // Every requested number gets an entry, null when the org or its permission row is
        // missing, so lookups by number never miss.
        for (String orgNumber : orgNumbers) {
            DynamicObject permClass = orgId2Permclass.get(orgNumber2Id.get(orgNumber));
            org2Perm.put(orgNumber, permClass);
        }
        return org2Perm;
    }

    /**
     * Returns the number of a direct child org whose flow is behind the given step, or an empty string.
     *
     * @param stepSort sort of the step being checked
     */
    public String checkSubLevel(long modelId, long scenarioId, long yearId, long periodId, long pid, int stepSort) {
        // Only direct children that are in the merge structure and are not non-merge orgs are
        // checked. No such children means an empty result.
        DynamicObjectCollection orgChildren = OrgServiceHelper.getOrgChildren(modelId, pid);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode fyNumber = MemberReader.findFyMemberById(modelNumber, yearId);
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyNumber.getNumber(), periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);
        DynamicObjectCollection noMergeDoc = OrgServiceHelper.getNoMergeOrgList(orgChildren, modelId, scenarioId, yearId, periodId);
        orgChildren.removeAll(noMergeDoc);
        if (CollectionUtils.isEmpty(orgChildren)) {
            return "";
        }
        Set<Long> orgIds = orgChildren.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        final Map<Long, MergeData> mcMap = mcService.batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds);

        Set<Long> taskIds = new HashSet<>(mcMap.size());
        Map<Long, String> orgMap = new HashMap<>(mcMap.size());
        for (MergeData mergeData : mcMap.values()) {
            long taskId = 0;
            DynamicObject ecData = mergeData.getEcData();
            if (ecData != null) {
                taskId = ecData.getLong("flowtask");
                orgMap.put(ecData.getLong("id"), ecData.getString("orgnumber"));
                // A child with EC data but no flow task, checked against a positive step and not
                // yet submitted, is returned at once as behind.
                if (taskId == 0L && stepSort > 0 && !mergeData.getMergeStatus().getFlow().isSubmit()) {
                    return ecData.getString("orgnumber");
                }
            }
            // Children without EC data add task id 0 to the set.
            taskIds.add(taskId);
        }
        String orgNumber = "";
        DynamicObjectCollection taskColl = FlowStepServiceHelper.getFlowTasks(taskIds);
        // Returns the first child task whose step sort is below stepSort. The task's bizid is an
        // EC data id, which orgMap turns back into an org number.
        Optional<DynamicObject> first = taskColl.stream().filter(t -> t.getInt("flowstep.sort") < stepSort).findFirst();
        if (first.isPresent()) {
            long bizId = first.get().getLong("bizid");
            orgNumber = orgMap.get(bizId);
        }
        return orgNumber;
    }

    /**
     * Returns the number of the first direct merged child whose PC flow is not submitted, or an
     * empty string when every such child is submitted or none exist.
     */
    public String checkSubPcStatus(long modelId, long scenarioId, long yearId, long periodId, long pid) {
        DynamicObjectCollection orgChildren = OrgServiceHelper.getOrgChildren(modelId, pid);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode fyNumber = MemberReader.findFyMemberById(modelNumber, yearId);
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyNumber.getNumber(), periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);
        DynamicObjectCollection noMergeDoc = OrgServiceHelper.getNoMergeOrgList(orgChildren, modelId, scenarioId, yearId, periodId);
        orgChildren.removeAll(noMergeDoc);
        if (CollectionUtils.isEmpty(orgChildren)) {
            return "";
        }
        Set<Long> orgIds = orgChildren.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, orgIds, scenarioId, yearId, periodId);
        for (DynamicObject orgChild : orgChildren) {
            McStatus mcStatus = mcStatusMap.get(orgChild.getLong("id"));
            if (!mcStatus.getPcFlow().isSubmit()) {
                return orgChild.getString("number");
            }
        }
        return "";
    }

    /**
     * Collects check report results per base org.
     *
     * @param processType process category, null for both EC and PC
     * @return pair of EC and PC result, "U" when an unpassed check exists, otherwise "C"
     */
    public Map<Long, Pair<String, String>> getChkCheckResult(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, String processType) {
        DynamicObjectCollection orgColl = QueryServiceHelper.query("bcm_entitymembertree", "id, copyfrom", new QFilter("id", "in", orgIds).toArray());
        // Copies are replaced by their source org, so reports are read and returned per base org;
        // callers look results up by base org id.
        Collection<Long> baseOrgIds = orgColl.stream().map(o -> o.getLong("copyfrom") == 0L ? o.getLong("id") : o.getLong("copyfrom")).collect(Collectors.toSet());
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, scenarioId);
        boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter sceneFilter = new QFilter("scenario", "=", scenarioId);
        QFilter yearFilter = new QFilter("year", "=", yearId);
        QFilter periodFilter = new QFilter("period", "=", periodId);
        List<DynamicObject> chkReports;
        // In a versioned scenario, versioned orgs read reports from this scenario and the others
        // from the quoted scenario in scenequote.id. Orgs missing from the member cache (id not
        // positive) join neither list.
        if (isVersioned) {
            long quoteSceneId = (long) sceneNode.getProperty("scenequote.id");
            Set<String> versionedOrgNums = MergeEntityService.getInstance().getVersionedOrgs(modelId, scenarioId, yearId, periodId, orgIds);
            Set<Long> versionedOrgIds = new HashSet<>(versionedOrgNums.size());
            Set<Long> unVersionedOrgIds = new HashSet<>(16);
            for (Long orgId : baseOrgIds) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                if (orgNode.getId() > 0) {
                    if (versionedOrgNums.contains(orgNode.getNumber())) {
                        versionedOrgIds.add(orgId);
                    } else {
                        unVersionedOrgIds.add(orgId);
                    }
                }
            }
            QFilter versionedOrgFilter = new QFilter("org", "in", versionedOrgIds);
            QFilter[] versionedFilter = {modelFilter, sceneFilter, yearFilter, periodFilter, versionedOrgFilter};
            chkReports = QueryServiceHelper.query("bcm_chkreport",
                    "id, org, chkresulttype, currency, process, orgparent,chkformula.id", versionedFilter);
            QFilter sourceSceneFilter = new QFilter("scenario", "=", quoteSceneId);
            QFilter unVersionedOrgFilter = new QFilter("org", "in", unVersionedOrgIds);
            QFilter[] unVersionedFilter = {modelFilter, sourceSceneFilter, yearFilter, periodFilter, unVersionedOrgFilter};
            chkReports.addAll(QueryServiceHelper.query("bcm_chkreport",
                    "id, org, chkresulttype, currency, process, orgparent,chkformula.id", unVersionedFilter));
        } else {
            QFilter orgFilter = new QFilter("org", "in", baseOrgIds);
            QFilter[] filter = {modelFilter, sceneFilter, yearFilter, periodFilter, orgFilter};
            chkReports = QueryServiceHelper.query("bcm_chkreport",
                    "id, org, chkresulttype, currency, process, orgparent,chkformula.id", filter);
        }
        Map<Long, List<DynamicObject>> orgChkMap = new HashMap<>(16);
        // Reports whose check formula is not enabled are dropped before grouping by org.
        if (!chkReports.isEmpty()) {
            List<Long> chkSettingIds = chkReports.stream().map(report -> report.getLong("chkformula.id")).collect(Collectors.toList());
            DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting",
                    "id,status",
                    new QFBuilder("id", "in", chkSettingIds).toArray());
            // only reports of enabled check formulas count
            Set<Long> enableSetting = chkSetting.stream().filter(setting ->
                    CHKFormulaStatusEnum.enable.getIndex().equals(setting.getString("status"))).map(set -> set.getLong("id")).collect(Collectors.toSet());
            orgChkMap = chkReports.stream().filter(rep -> enableSetting.contains(rep.getLong("chkformula.id")))
                    .collect(Collectors.groupingBy(e -> e.getLong("org")));
        }
        Map<Long, Pair<String, String>> orgId2ChkCheckResult = new HashMap<>(16);
        Map<Long, IDNumberTreeNode> currencys = MemberReader.getAllNodeFromCache("bcm_currencymembertree", modelId);
        Map<Long, IDNumberTreeNode> processs = MemberReader.getAllNodeFromCache("bcm_processmembertree", modelId);
        // Orgs without a currency number are left out of this map.
        Map<Long, String> orgId2CurrencyNumber = OrgCurrencyServiceHelper.getOrgsCurrency(new QFilter("id", "in", baseOrgIds).toArray(), yearId, periodId).stream().filter(o -> o.get("currency.number") != null).collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("currency.number")));
        for (Long orgId : baseOrgIds) {
            List<DynamicObject> chkList = orgChkMap.get(orgId);
            if (chkList == null) {
                continue;
            }
            String orgEC = orgId2CurrencyNumber.get(orgId);
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            IDNumberTreeNode parentNode = orgNode.getParent();
            // Orgs without enabled reports, without a currency or without a parent get no entry.
            // queryMergeControlEntity then falls back to the calculation status for them.
            if (orgEC == null || parentNode == null) {
                continue;
            }
            Long parentId = parentNode.getId();
            String parentNumber = parentNode.getNumber();
            String orgPC = orgId2CurrencyNumber.get(parentId);
            // When the parent's currency was not in the batch map, it is loaded singly, except for
            // the Entity root, which has no parent currency.
            if (orgPC == null && !parentNumber.equals("Entity")) {
                DynamicObject currencyDy = OrgCurrencyServiceHelper.getCurrencyDynById(parentId, yearId, periodId);
                if (currencyDy != null) {
                    orgPC = currencyDy.getString("number");
                }
            }

            String ecResult = "C";
            String pcResult = "C";
            for (DynamicObject report : chkList) {
                long orgparentId = report.getLong("orgparent");
                // Only reports with no org parent (0) or with this org's own parent count. Reports
                // with unknown process or currency members and reports not marked unpassed are
                // skipped.
                if (orgparentId == 0 || orgparentId == parentId) {
                } else {
                    continue;
                }
                IDNumberTreeNode process = processs.get(report.getLong("process"));
                if (process == null || process.getId() == -1) {
                    continue;
                }
                String processNumber = process.getNumber();
                IDNumberTreeNode currency = currencys.get(report.getLong("currency"));
                if (currency == null || currency.getId() == -1) {
                    continue;
                }
                String reportCurrency = currency.getNumber();
                String chkResultType = report.getString("chkresulttype");
                if (!chkResultType.equals(String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()))) {
                    continue;
                }
                // With no process type, one unpassed report can mark a side: an "erpt" process in
                // the org's own currency marks EC, and an "rpt" process in the parent's currency
                // marks PC. A report that marks EC continues without touching PC. Example: an
                // unpassed ERpt report in the EC currency gives ("U","C").
                if (processType == null) {
                    if (ecResult.equals("C") && orgEC.equals(reportCurrency)) {
                        if (getRealProcessSet("erpt").contains(processNumber)) {
                            ecResult = "U";
                            continue;
                        }
                    }
                    if (pcResult.equals("C") && orgPC != null && orgPC.equals(reportCurrency)) {
                        if (getRealProcessSet("rpt").contains(processNumber)) {
                            pcResult = "U";
                        }
                    }
                } else {
                    // With a process type, only its processes count. "erpt" marks EC on the first
                    // match whatever the currency. Other types mark PC only in the parent's
                    // currency. The loop stops at the first mark.
                    if (!getRealProcessSet(processType).contains(processNumber)) {
                        continue;
                    }
                    if (processType.equals("erpt")) {
                        ecResult = "U";
                        break;
                    } else {
                        if (orgPC != null && orgPC.equals(reportCurrency)) {
                            pcResult = "U";
                            break;
                        } else {
                            continue;
                        }
                    }
                }
            }
            orgId2ChkCheckResult.put(orgId, Pair.onePair(ecResult, pcResult));
        }


        return orgId2ChkCheckResult;
    }

    /**
     * Returns id, number and name of the org's descendants, filtered by the merge structure, whose
     * EC flow is not submitted. Descendants missing from the status map are treated as not
     * submitted.
     */
    public List<Tuple<Long, String, String>> getUnCommitOrgs(FixedItem fixedItem) {
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long fyId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        long orgId = fixedItem.getOrgId();

        String fyNum = fixedItem.getFyNum();
        DynamicObjectCollection children = OrgServiceHelper.getAllOrgChildren(modelId, orgId);
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyNum, periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, children);
        List<Long> orgIds = children.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        List<Long> commitOrgIds = new ArrayList<>(orgIds.size());
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, orgIds, scenarioId, fyId, periodId);
        mcStatusMap.forEach((o, m) -> {
            if (m.getFlow().isSubmit()) {
                commitOrgIds.add(o);
            }
        });
        return children.stream().filter(o -> !commitOrgIds.contains(o.getLong("id")))
                .map(s -> new Tuple<>(s.getLong("id"), s.getString("number"), s.getString("name"))).collect(Collectors.toList());
    }


    /**
     * Runs merge checks for one org, or for its merged subtree, on pool threads, then waits for
     * all of them. Afterwards it marks the progress record done or terminated and returns the
     * checked org numbers. autoCalFlag selects the currencies: "0" checks both, "1" only the org's
     * own currency, "2" only the parent's currency, and any other value neither.
     */
    public Set<String> checkUpChk(FixedItem fixedItem, SimpleItem org, long progressId, boolean containsChild, String autoCalFlag) {
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        long orgId = org.getId();
        String modelNum = fixedItem.getModelNum();
        String scenarioNum = fixedItem.getScenarioNum();
        String yearNum = fixedItem.getFyNum();
        String periodNum = fixedItem.getPeriodNum();
        String orgNumber = org.getNumber();
        Map<Long, String> orgMap = new HashMap<>(16);
        Set<String> orgNumberSet = new HashSet<>(16);
        if (!containsChild) {
            orgMap.put(orgId, orgNumber);
            orgNumberSet.add(orgNumber);
        } else {
            DynamicObjectCollection allChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, allChildren);
            // Non-merge orgs and, for non-leaf ones, all their descendants are excluded, so a
            // whole excluded branch is not checked.
            DynamicObjectCollection noMergeDoc = OrgServiceHelper.getNoMergeOrgList(allChildren, modelId, scenarioId, yearId, periodId);
            Set<Long> notMergeOrgId = new HashSet<>(noMergeDoc.size());
            for (DynamicObject noMergeOrg : noMergeDoc) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, noMergeOrg.getLong("id"));
                if (orgNode.getId() > 0) {
                    notMergeOrgId.add(noMergeOrg.getLong("id"));
                    if (!orgNode.isLeaf()) {
                        List<IDNumberTreeNode> allNode = orgNode.getAllChildren();
                        for (IDNumberTreeNode childNode : allNode) {
                            notMergeOrgId.add(childNode.getId());
                        }
                    }
                }
            }
            for (DynamicObject dot : allChildren) {
                if (!notMergeOrgId.contains(dot.getLong("id"))) {
                    orgMap.put(dot.getLong("id"), dot.getString("number"));
                    orgNumberSet.add(dot.getString("number"));
                }
            }
        }
        // Each org's task counts the latch down exactly once: on the abort path before returning,
        // otherwise in finally. This keeps await below from hanging when a check throws.
        CountDownLatch latch = new CountDownLatch(orgMap.size());
        for (Map.Entry<Long, String> entry : orgMap.entrySet()) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, entry.getKey());
            IDNumberTreeNode parentOrgNode = orgNode.getParent();
            ThreadPoolService.runMergeChkThread(() -> {
                // The abort flag is read only for subtree runs with a real progress id, so a
                // single-org check always runs.
                if (containsChild && progressId != 0
                        && AbortThreadHelper.isAbortMergerProcess(progressId)) {
                    latch.countDown();
                    return;
                }
                try {
                    // An org without a parent runs no check but still counts the latch down.
                    if (parentOrgNode != null) {
                        // check in the org's own currency
                        String ec = orgNode.getCurrency();
                        ICalContext calContext = new CalContext(modelNum, orgNode.getNumber(), yearNum, periodNum, scenarioNum, ec);
                        calContext.setProperty("reporttype", CHKReportType.mergecombine.getSign());
                        calContext.setProperty("chksourcetype", ChkSourceEnum.MERGE);
                        calContext.setProperty("orgparent", parentOrgNode.getId());
                        calContext.setProperty("orgpnumber", parentOrgNode.getNumber());
                        calContext.setProperty("originalOrgId", entry.getKey());
                        if (autoCalFlag.equals("0") || autoCalFlag.equals("1")) {
                            logger.info("MergeCheck_EC begin");
                            ChkCheckServiceHelper.check(calContext);
                            logger.info("MergeCheck_EC end");
                        }
                        // check in the parent's currency
                        String pc = parentOrgNode.getCurrency();
                        ICalContext pcctx = new CalContext(modelNum, orgNode.getNumber(), yearNum, periodNum, scenarioNum, pc);
                        pcctx.setProperty("reporttype", CHKReportType.mergecombine.getSign());
                        pcctx.setProperty("chksourcetype", ChkSourceEnum.MERGE);
                        pcctx.setProperty("orgparent", parentOrgNode.getId());
                        pcctx.setProperty("orgpnumber", parentOrgNode.getNumber());
                        pcctx.setProperty("originalOrgId", entry.getKey());
                        // The parent-currency check is skipped when the parent has no currency or
                        // shares the org's currency. Example: EC CNY with parent USD runs both
                        // checks, while EC CNY with parent CNY runs only the EC check.
                        if (pc != null && !pc.equals(ec) && (autoCalFlag.equals("0") || autoCalFlag.equals("2"))) {
                            logger.info("MergeCheck_PC begin");
                            ChkCheckServiceHelper.check(pcctx);
                            logger.info("MergeCheck_PC end");
                        }
                    }
                } catch (Exception e1) {
                    logger.error("MergeCheckErrorInfo:\n", e1);
                } finally {
                    latch.countDown();
                }
            });
        }
        try {
            // Blocks the calling thread until every queued check finishes; only then are the
            // progress record and the log updated.
            latch.await();
            if (progressId != 0L) {
                ProgressStatusEnum status;
                // A run whose abort flag was raised, for example by a newer check-up in
                // saveProgressInfo, ends as TERMINATION; otherwise SUCCESS.
                if (AbortThreadHelper.isAbortMergerProcess(progressId)) {
                    status = ProgressStatusEnum.TERMINATION;
                } else {
                    status = ProgressStatusEnum.SUCCESS;
                }
                DynamicObject mergeProgress = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
                mergeProgress.set("fstatus", status.getCode());
                mergeProgress.set("endtime", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{mergeProgress});
                String opDescription = String.format("%1$s %2$s %3$s %4$s%5$s", orgNumber, yearNum, periodNum, MergeTaskTypeEnum.CheckUp.getText(), status.getText());
                OperationLogUtil.writeOperationLog(MergeTaskTypeEnum.CheckUp.getText(), opDescription, modelId, "bcm_mergecontrollist");
            }
            return orgNumberSet;
        } catch (InterruptedException e) {
            // Interruption while waiting is rethrown unchecked, and the progress record keeps its
            // processing status.
            throw new RuntimeException(e);
        }
    }

    /**
     * Carries the model, scenario, year, period and the full selected org list into the flow,
     * archive and versioning executors.
     */
    private McContext getMcContext(FixedItem fixedItem) {
        return new McContext(fixedItem.getModel(), fixedItem.getScenario(),
                fixedItem.getFy(), fixedItem.getPeriod(), fixedItem.getOrgList());
    }

    /**
     * The selected orgs are stored under "orgs" as "id,number" pairs joined by ";". The last
     * separator is removed; example: orgs (11,A) and (12,B) give "11,A;12,B". An empty or null
     * list leaves "orgs" unset.
     */
    private ExecuteContext fillExecuteContext(FixedItem fixedItem, boolean isForceExec) {
        ExecuteContext ctx = new ExecuteContext(fixedItem.getModel(), fixedItem.getOrg(),
                fixedItem.getFy(), fixedItem.getPeriod(),
                fixedItem.getScenario(), isForceExec);
        ctx.setUserId(RequestContext.get().getCurrUserId());
        Collection<SimpleItem> orgList = fixedItem.getOrgList();
        // selected orgs as "id,number;id,number"
        if (CollectionUtils.isNotEmpty(orgList)) {
            StringBuilder str = new StringBuilder();
            orgList.forEach(t -> str.append(t.getId()).append(",").append(t.getNumber()).append(";"));
            str.deleteCharAt(str.length() - 1);
            ctx.put("orgs", str.toString());
        }
        return ctx;
    }

    /**
     * A merge condition of 2 forces execution. Each skip flag is set when its condition is 1. A
     * null condition gives an unforced context with no skip flags set.
     */
    private ExecuteContext fillExecuteContext(FixedItem fixedItem, MergeCondition condition) {
        boolean isForceExec = condition != null && condition.getMergeCondition() == 2;
        ExecuteContext ctx = fillExecuteContext(fixedItem, isForceExec);
        if (condition != null) {
            ctx.setSkipCheck(condition.getInterCheckCondition() == 1);
            ctx.setSkipPcRule(condition.getPcRuleCondition() == 1);
            ctx.setSkipEcRule(condition.getEcRuleCondition() == 1);
            ctx.setSkipInvElim(condition.getInvElimCondition() == 1);
            ctx.setSkipCommPaperElim(condition.getCommonPaperElimCondition() == 1);
            ctx.setSkipIntrElim(condition.getIntrElimCondition() == 1);
        }
        return ctx;
    }

    /**
     * Public entry to the condition-based context builder, for callers outside this class that
     * dispatch tasks themselves.
     */
    public ExecuteContext fillExecuteContextForTask(FixedItem fixedItem, MergeCondition condition) {
        return fillExecuteContext(fixedItem, condition);
    }

    /**
     * Saves the one-key merge progress record and logs the merge data source of every non-leaf org.
     *
     * @return the saved progress record
     */
    private DynamicObject saveMergeProgressInfo(FixedItem fixedItem, long userId, long orgId) {
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long fyId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        String fyNum = fixedItem.getFyNum();
        DynamicObjectCollection orgChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId, true);
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyNum, periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);
        int leafCount = 0;
        int subOrgCount = 0;
        List<Long> subOrgIds = new ArrayList<>();
        for (DynamicObject org : orgChildren) {
            if (org.getBoolean("isleaf")) {
                leafCount++;
            } else {
                subOrgCount++;
                subOrgIds.add(org.getLong("id"));
            }
        }
        Date now = TimeServiceHelper.now();
        // The id is generated before the save, so the progress cache and the data-set log rows
        // below can use it directly.
        long id = GlobalIdUtil.genGlobalLongId();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_mergeprogressentity");
        obj.set("id", id);
        obj.set("userid", userId);
        obj.set("orgid", orgId);
        obj.set("fstatus", ProgressStatusEnum.PROCESSING.getCode());
        obj.set("tasktype", MergeTaskTypeEnum.OneKeyMerge.getCode());
        obj.set("issueid", modelId);
        obj.set("scenarioid", scenarioId);
        obj.set("yearid", fyId);
        obj.set("periodid", periodId);
        obj.set("orgleafcount", leafCount);
        obj.set("orgsubcount", subOrgCount);
        obj.set("begintime", now);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        ProgressCacheHelper.initProcess(id);

        QFilter qcf = new QFilter("model", "=", modelId);
        qcf.and("scenario", "=", LongUtil.toLong(scenarioId));
        qcf.and("year", "=", fyId);
        qcf.and("period", "=", periodId);
        // Only non-leaf descendants get a log row. Their configured merge data source is copied,
        // or SIRpt when none is configured, matching the default shown in queryMergeControlEntity.
        qcf.and("org", "in", subOrgIds);
        DynamicObjectCollection mergeDataSets = QueryServiceHelper.query("bcm_mergesetentity",
                "org, mergedatasource", new QFilter[]{qcf});
        Map<Long, String> mdsMap = new HashMap<>(mergeDataSets.size());
        for (DynamicObject mds : mergeDataSets) {
            mdsMap.put(mds.getLong("org"), mds.getString("mergedatasource"));
        }
        long logId = obj.getLong("id");
        List<DynamicObject> mergeSetLogs = new ArrayList<>(subOrgIds.size());
        for (Long tempOrgId : subOrgIds) {
            DynamicObject mergeSetLog = BusinessDataServiceHelper.newDynamicObject("bcm_mergedatasetlog");
            mergeSetLog.set("logid", logId);
            mergeSetLog.set("org", tempOrgId);
            mergeSetLog.set("modifier", userId);
            mergeSetLog.set("modifytime", now);
            String value = mdsMap.get(tempOrgId);
            if (null != value) {
                mergeSetLog.set("mergedatasource", value);
            } else {
                mergeSetLog.set("mergedatasource", MergeDataSourceEnum.SIRpt.getIndex());
            }
            mergeSetLogs.add(mergeSetLog);
        }
        SaveServiceHelper.save(mergeSetLogs.toArray(new DynamicObject[0]));
        return obj;
    }

    /**
     * Sets the check status to "C" (complete) or "B" for the orgs in orgId2number and writes an
     * operation log. With includeChildren, the caller's map is expanded in place with every
     * descendant kept by the version filter. Orgs with a submitted EC flow are skipped and listed
     * as a success note. When nothing needs changing, an error message is returned instead.
     */
    public ResultBox updateCheckStatus(FixedItem fixedItem, Map<Long, Pair<String, String>> orgId2number, boolean isComplete, Boolean includeChildren) {
        ResultBox result = ResultBox.of();
        Long modelId = fixedItem.getModelId();
        Long scenarioId = fixedItem.getScenarioId();
        Long fyId = fixedItem.getFyId();
        Long periodId = fixedItem.getPeriodId();
        String status = isComplete ? "C" : "B";
        if (includeChildren) {
            Set<Long> ids = new HashSet<>(orgId2number.size());
            for (Long pid : orgId2number.keySet()) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, pid);
                ids.add(pid);
                ids.addAll(orgNode.getAllChildren().stream().map(IDNumberTreeNode::getId).collect(Collectors.toList()));
            }
            DynamicObjectCollection allChildren = OrgServiceHelper.getOrgList(fixedItem.getModelId(), new ArrayList<>(ids));
            EntityVersioningUtil.filterVersionOrgTree(allChildren, modelId, fyId, periodId, scenarioId);
            allChildren.forEach(s -> orgId2number.put(s.getLong("id"), new Pair<>(s.getString("number"), s.getString("name"))));
        }
        // Merge data is initialised for every org first, so the lookup below can find EC data;
        // orgs still without EC data are skipped silently.
        mcService.batchInitMcData(modelId, scenarioId, fyId, periodId, orgId2number.keySet());

        Map<Long, MergeData> mcStatusMap = mcService.batchGetMcData(modelId, scenarioId, fyId, periodId, orgId2number.keySet());
        Set<String> orgNumbers = new HashSet<>(mcStatusMap.size());
        Set<String> hasCommits = new HashSet<>(mcStatusMap.size());
        Set<String> noCommits = new HashSet<>(mcStatusMap.size());
        for (Map.Entry<Long, Pair<String, String>> data : orgId2number.entrySet()) {
            Long key = data.getKey();
            Pair<String, String> value = data.getValue();
            MergeData mergeData = mcStatusMap.get(key);
            DynamicObject ecData = mergeData.getEcData();
            if (ecData == null) {
                continue;
            }
            if ("C".equals(ecData.getString("flowstatus"))) {
                hasCommits.add(value.p1 + " " + value.p2);
                continue;
            }
            // The XOR selects orgs whose status would change. Completing updates orgs not yet "C".
            // Un-completing updates orgs that are "C". Un-completing an org that is not "C" lists
            // it in noCommits, while completing an org already "C" does nothing.
            if (isComplete ^ "C".equals(ecData.getString("checkstatus"))) {
                orgNumbers.add(value.p1);
            } else {
                if (!isComplete) {
                    noCommits.add(value.p1 + " " + value.p2);
                }
            }
        }

        // The skip notes are reported only when at least one org was updated. With no updates, a
        // single error message is returned instead and no log is written.
        if (orgNumbers.size() > 0) {
            mcService.updateCheckStatus(modelId, scenarioId, fyId, periodId, orgNumbers, status);
            String opName = isComplete ? OpItemEnum.EXEC_COMPLETECHECK.getName() : OpItemEnum.EXEC_UNCHECK.getName();
            if (hasCommits.size() > 0) {
                String msg = ResManager.loadKDString("\u4ee5\u4e0b\u7ec4\u7ec7\u9ed8\u8ba4\u5e01\u522b\u5df2\u63d0\u4ea4\u8df3\u8fc7\u5904\u7406\u3002", "MergeControlService_15", "fi-bcm-business");
                result.addSuccess(msg);
                hasCommits.forEach(result::addSuccess);
            }
            if (noCommits.size() > 0) {
                String msg = ResManager.loadKDString("\u4ee5\u4e0b\u7ec4\u7ec7\u5bf9\u8d26\u72b6\u6001\u672a\u5b8c\u6210\u4e0d\u80fd\u53cd\u786e\u8ba4\u8df3\u8fc7\u5904\u7406\u3002", "MergeControlService_16", "fi-bcm-business");
                result.addSuccess(msg);
                noCommits.forEach(result::addSuccess);
            }
            // The log text is the updated org numbers joined by commas, followed by the scenario,
            // year and period numbers.
            StringBuilder builder = new StringBuilder();
            builder.append(String.join(",", orgNumbers));
            builder.append(" ");
            builder.append(fixedItem.getScenarioNum());
            builder.append(" ");
            builder.append(fixedItem.getFyNum());
            builder.append(" ");
            builder.append(fixedItem.getPeriodNum());

            OperationLogUtil.writeOperationLog(opName, builder.toString(), modelId, "bcm_mergecontrollist");
        } else {
            String msg;
            if (isComplete) {
                msg = ResManager.loadKDString("\u6240\u9009\u7ec4\u7ec7\u5bf9\u8d26\u72b6\u6001\u5df2\u7ecf\u4e3a\u5df2\u786e\u8ba4\u3002", "MergeControlListPlugin_53", "fi-bcm-business");

            } else {
                msg = ResManager.loadKDString("\u6240\u9009\u7ec4\u7ec7\u5bf9\u8d26\u72b6\u6001\u9700\u4e3a\u5df2\u786e\u8ba4\u4e14\u9ed8\u8ba4\u5e01\u6d41\u7a0b\u72b6\u6001\u4e3a\u88ab\u6253\u56de\u6216\u5904\u7406\u4e2d\u3002", "MergeControlListPlugin_54", "fi-bcm-business");
            }
            result.addError(msg);
        }
        return result;
    }


    /**
     * Passes the caller's result map in the context to the versioning executor and returns its
     * ResultBox.
     */
    public ResultBox versioned(FixedItem fixedItem, Map<String, Object> resultMap) {
        McContext mcContext = getMcContext(fixedItem);
        mcContext.setDataMap(resultMap);
        IMergeExecutor srv = new DataVersionedExecutor();
        return srv.doSubmit(mcContext);
    }

    /**
     * Passes the caller's result map in the context to the cancel-versioning executor and returns
     * its ResultBox.
     */
    public ResultBox cancelVersioned(FixedItem fixedItem, Map<String, Object> resultMap) {
        McContext mcContext = getMcContext(fixedItem);
        mcContext.setDataMap(resultMap);
        IMergeExecutor srv = new DataCancelVersionedExecutor();
        return srv.doSubmit(mcContext);
    }
}
