/*
 * Finds the dashboard card pages opened under a parent lightweight form, pushes dimension values
 * or a refresh timestamp into them, and computes the status counts and back-count ranking those
 * cards show. Card lookup joins two JSON maps from the parent page cache: card id to card config,
 * and card id to page id. Status counting builds an org tree under the chosen entity, filters it
 * by permission and merge structure, turns each org into a row map of id, number and status
 * columns, then groups the rows per status column into name-to-count maps. These maps go into a
 * caller-supplied map keyed by status code. The back ranking reuses the same rows and counts
 * back-action flow tasks per merge-control id with a direct SQL query. The FixedItem must have
 * model, scenario, year, period and entity set, otherwise the counting methods return nothing.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.taskmanage.enums.MergeStatusEnum;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * desc: 合并看板卡片工具类
 *
 */
public class TaskCardHelper {
    /**
     * Form numbers of the card forms; getCardPageId matches them against the cardformnum entry of
     * each card's cached config.
     */
    public static final String FORM_CARD_MERGEMONITOR = "bcm_card_mergemonitor";
    public static final String FORM_CARD_MERGESTATUSCOUNT = "bcm_card_mergestatuscount";
    public static final String FORM_CARD_MERGEBACKRANK = "bcm_card_mergebackrank";
    public static final String FORM_CARD_TASKCONTEXTF7 = "bcm_card_taskcontextf7";
    public static final String FORM_CARD_TASKPROGRESS = "bcm_card_taskprogress";
    public static final String FORM_CARD_TASKPROGRESSLIST = "bcm_card_taskprogresslist";
    
    
    /**
     * Model field that refreshRelaCard sets to the current millis when no dimension is given, so
     * the card's model always receives a new value.
     */
    public static final String REFRESHTIME = "refreshtime";
    /**
     * Statuses read from merge-control data; batchMcStatus counts all five from one set of rows,
     * so asking for any one of them fills cacheMap for all five.
     */
    private static final List<MergeStatusEnum> BatchMcStatus = Lists.newArrayList(MergeStatusEnum.COL_FLOWSTATUS,
            MergeStatusEnum.COL_PCFLOWSTATUS, MergeStatusEnum.COL_CALCULATESTATUS,
            MergeStatusEnum.COL_PCCALCULATESTATUS, MergeStatusEnum.COL_ARCHIVESTATUS);
    
    /**
     * Row key for the id of the org's ec merge data; only rows whose MergeData has ec data get it,
     * and queryMergeBackData uses it to join flow task counts.
     */
    private static final String MERGEDATAID_EC = "mergedataid_ec";
    /**
     * Row key for the back count added in queryMergeBackData; rows without it are dropped before
     * ranking.
     */
    private static final String BACK_NUM = "back_num";

    /**
     * 查询卡片页面id
     * @param parentPageCache 轻表单父页面缓存
     * @param formId  卡片表单id
     * @return Pair<卡片id, 卡片页面id>
     */
    public static List<Pair<String, String>> getCardPageId(IPageCache parentPageCache, String formId) {
        // Wraps the single form id so both overloads share one lookup.
        return getCardPageId(parentPageCache, Collections.singletonList(formId));
    }

    /**
     * 查询卡片页面id
     * @param parentPageCache 轻表单父页面缓存
     * @param formIds 卡片表单id的集合
     * @return Pair<卡片id, 卡片页面id>
     */
    public static List<Pair<String, String>> getCardPageId(IPageCache parentPageCache, List<String> formIds) {
        // Both maps are keyed by card id; each config value is a JSON object whose cardformnum
        // entry names the card's form.
        Map<String, String> allCardConfig = getAllCardConfigMap(parentPageCache);
        Map<String, String> allCardPageId = getAllCardPageIdMap(parentPageCache);
        List<Pair<String, String>> cardPageIds = new ArrayList<>(allCardConfig.size());
        for (Map.Entry<String, String> entry : allCardConfig.entrySet()) {
            Map<String,String> value = SerializationUtils.fromJsonString(entry.getValue(), Map.class);
            // A card is kept only if its form is requested and it also has a page id entry;
            // configured cards with no page id are skipped.
            if (formIds.contains(value.get("cardformnum")) && allCardPageId.containsKey(entry.getKey())) {
                cardPageIds.add(Pair.onePair(entry.getKey(), allCardPageId.get(entry.getKey())));
            }
        }
        // Sorts by card id parsed as a long, so ids must be numeric or parseLong throws; e.g. ids
        // "12" and "3" come out as 3, 12, not in string order.
        cardPageIds.sort(Comparator.comparingLong(e -> Long.parseLong(e.p1)));
        return cardPageIds;
    }

    /**
     * Reads the card-id-to-config JSON map from the parent cache; a null cache or an empty entry
     * yields an empty mutable map.
     */
    public static Map<String, String> getAllCardConfigMap(IPageCache parentPageCache){
        Map<String, String> allCardConfigMap = new HashMap<>(8);
        if (parentPageCache != null) {
            String allCardConfigStr = parentPageCache.get("cache_allCardConfig");
            if (StringUtils.isNotEmpty(allCardConfigStr)) {
                allCardConfigMap = SerializationUtils.fromJsonString(allCardConfigStr, Map.class);
            }
        }
        return allCardConfigMap;
    }

    /**
     * Same as getAllCardConfigMap but for the card-id-to-page-id map stored under its own cache
     * key.
     */
    public static Map<String, String> getAllCardPageIdMap(IPageCache parentPageCache){
        Map<String, String> allCardConfigMap = new HashMap<>(8);
        if (parentPageCache != null) {
            String allCardConfigStr = parentPageCache.get("cache_CardId_PageId_Map");
            if (StringUtils.isNotEmpty(allCardConfigStr)) {
                allCardConfigMap = SerializationUtils.fromJsonString(allCardConfigStr, Map.class);
            }
        }
        return allCardConfigMap;
    }

    /**
     * 更新关联卡片
     * @param formView 源表单page
     * @param formId 卡片表单id
     * @param updateDim 需要刷新的维度和成员, Pair<维度number, 维度成员id>
     */
    public static void refreshRelaCard(IFormView formView, String formId, List<Pair<String, Object>> updateDim) {
        if (null == formView.getParentView()) { // 不是轻表单
            return;
        }
        // 获取关联卡片page
        IPageCache parentPageCache = formView.getParentView().getPageCache();
        // Card views are looked up through the main view by page id, so a page id whose view is no
        // longer found is passed over.
        IFormView mainPageView = formView.getMainView();
        for (Pair<String, String> e : getCardPageId(parentPageCache, formId)) {
            String pageId = e.p2;
            if (StringUtils.isNotEmpty(pageId) && null != mainPageView.getView(pageId)) {
                IFormView cardFormView = mainPageView.getView(pageId);
                if (CollectionUtils.isEmpty(updateDim)) {// 没有指定刷新维度, 默认更新(比如体系为模型级别的卡片)
                    cardFormView.getModel().setValue(REFRESHTIME, System.currentTimeMillis());
                } else {
                    updateDim.forEach(dim -> {
                        // Dimension keys double as control and model field keys; a dimension the
                        // card lacks is ignored, e.g. [(model, 1), (currency, null)] on a card
                        // without a currency control sets only model.
                        if (null != cardFormView.getControl(dim.p1)) {// 该卡片有该维度/体系
                            cardFormView.getModel().setValue(dim.p1, dim.p2);
                        }
                    });
                }
                // Sends the card view's pending actions with this form's response so the model
                // changes reach the card page.
                formView.sendFormAction(cardFormView);
            }
        }
    }

    /**
     * 当改变维度时,更新关联卡片
     * @param e 维度字段被修改的事件参数
     * @param formView 源表单page
     * @param formId 卡片表单id
     * @param f7DimKeys f7维度字段标识, 不包括参数值, 如periodFrom/ periodTo只传period
     */
    public static void refreshRelaCardByChangeDim(PropertyChangedArgs e,
            IFormView formView, String formId, List<String> f7DimKeys) {
        // Only changes to one of the listed F7 keys are forwarded; any other property returns at
        // once.
        String keyName = e.getProperty().getName();
        if (!f7DimKeys.contains(keyName)) {
            return;
        }
        // Only the first change row is read.
        ChangeData data = e.getChangeSet()[0];
        List<Pair<String, Object>> updateDims;
        if (null == data.getNewValue() && null != data.getOldValue()) { // 只清空某个维度
            if (Objects.equals("model", keyName)) { // 体系特殊, 该体系卡片不能获取体系新值,不更新
                return;
            }
            // Clearing a field sends just that key with null, e.g. clearing currency sends
            // [(currency, null)].
            updateDims = Collections.singletonList(Pair.onePair(keyName, null));
        } else { // 如果其他动态维度值被清空,也得作用在卡片中
            // Otherwise every listed key whose F7 has no selection is collected with null, and the
            // changed key is then added with its current id; if no key is empty, the list stays
            // empty and refreshRelaCard only sets the refresh time.
            updateDims = f7DimKeys.stream().filter(dimKey -> null == UserSelectUtil.getF7SelectId(formView, dimKey))
                    .map(dimKey -> Pair.onePair(dimKey, null))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(updateDims)) {
                updateDims.add(Pair.onePair(keyName, UserSelectUtil.getF7SelectId(formView, keyName)));
            }
        }
        refreshRelaCard(formView, formId, updateDims);
    }

    /**
     * 是否存在关联卡片窗口
     * @param formView 源表单page
     * @param formId 卡片表单id
     * @return 是否存在
     */
    public static boolean existCard(IFormView formView, String formId) {
        // Uses the same lookup as refreshRelaCard and returns true at the first card page whose
        // view is still found from the main view.
        if (null == formView.getParentView()) { // 不是轻表单
            return false;
        }
        boolean exist = false;
        IPageCache parentPageCache = formView.getParentView().getPageCache();
        IFormView mainPageView = formView.getMainView();
        for (Pair<String, String> e : getCardPageId(parentPageCache, formId)) {
            String pageId = e.p2;
            if (StringUtils.isNotEmpty(pageId) && null != mainPageView.getView(pageId)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * Fills cacheMap with status-name counts for statusEnum over the entity subtree; a status
     * outside the batch list, check status and adjustment status adds nothing.
     */
    public static void countMergeStatus(MergeStatusEnum statusEnum, FixedItem fixedItem,
                                        String process, EntryType entityType, Map<String, LinkedHashMap<String, Integer>> cacheMap) {
        if (fixedItemNull(fixedItem)) {
            return;
        }
        // 仅校验状态和调整审核状态需要处理类型
        String processType = statusEnum == MergeStatusEnum.COL_CHKSTATUS || statusEnum == MergeStatusEnum.COL_ADJUSTSTATUS ? process : null;
        // The tree starts at the entity of fixedItem and holds it plus all its descendants, before
        // permission and structure filtering.
        DynamicObjectCollection orgTree = getOrgTree(fixedItem, fixedItem.getEntityId(), "show_table", true);

        // Check status comes from the same merge-control rows, so it also fills all five batch
        // statuses before adding its own count.
        if (BatchMcStatus.contains(statusEnum) || statusEnum == MergeStatusEnum.COL_CHKSTATUS) {
            List<Map<String, Object>> list = queryMergeControlEntity(orgTree, fixedItem, entityType, processType);
            batchMcStatus(list, cacheMap); //批量获取合并控制上状态
            if (statusEnum == MergeStatusEnum.COL_CHKSTATUS) {
                cacheMap.put(statusEnum.getCode(), countMergeStatus(list, statusEnum));
            }
        } else if (statusEnum == MergeStatusEnum.COL_ADJUSTSTATUS) {
            // Adjustment status uses separate rows built from unaudited adjustments instead of
            // merge-control data.
            List<Map<String, Object>> list = queryAdjustAuditStatus(orgTree, fixedItem, entityType, processType);
            cacheMap.put(statusEnum.getCode(), countMergeStatus(list, statusEnum));
        }
    }

    /**
     * True when any of the five key dimensions is unset; such an item yields no counts and no
     * ranking.
     */
    private static boolean fixedItemNull(FixedItem fixedItem){
        return null == fixedItem.getModel() || null == fixedItem.getScenario() || null == fixedItem.getFy()
                || null == fixedItem.getPeriod() || null == fixedItem.getEntity();
    }

    /**
     * 组织合并状态计算
     *
     * @param dyns 组织行数据
     * @param statusEnum 状态枚举
     * @return <状态名称, 组织数量>
     */
    private static LinkedHashMap<String, Integer> countMergeStatus(List<Map<String, Object>> dyns, MergeStatusEnum statusEnum) {
        // Groups rows by the status column value as a string, so a row without the column groups
        // under "null"; the LinkedHashMap keeps the order of first appearance.
        LinkedHashMap<String, Integer> map = dyns.stream()
                .collect(Collectors.groupingBy(e -> String.valueOf(e.get(statusEnum.getColkey())),
                        LinkedHashMap::new, Collectors.summingInt(e -> 1)));
        // Several raw values can map to the same display name, so their counts are merged: e.g.
        // raw groups {A=2, B=3} both named "Done" give {Done=5}.
        LinkedHashMap<String, Integer> resultMap = new LinkedHashMap<>(map.size());
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            String name = statusEnum.getStatusName(entry.getKey());
            Integer count = resultMap.computeIfAbsent(name, e -> 0);
            resultMap.put(name, count + entry.getValue());
        }
        return resultMap;
    }

    /**
     * mc合并控制表上的状态解析
     *
     * @param list 组织行数据
     */
    private static void batchMcStatus(List<Map<String, Object>> list, Map<String, LinkedHashMap<String, Integer>> cacheMap) {
        // Each status is counted from the same rows and stored under its own code, replacing any
        // earlier count for that code in cacheMap.
        for (MergeStatusEnum e : BatchMcStatus) {
            cacheMap.put(e.getCode(), countMergeStatus(list, e));
        }
    }

    /**
     * 批量查询合并控制表数据
     * @param orgTree 需要查询的组织
     * @param fixedItem 维度成员
     * @param entityType 展示层级
     * @param processType 处理类型
     * @return 组织行数据
     */
    public static List<Map<String, Object>> queryMergeControlEntity(DynamicObjectCollection orgTree, FixedItem fixedItem,
                                                                    EntryType entityType, String processType) {
        // A non-empty processType turns on the check-status column and the extra check-result
        // query.
        boolean isChkCheck = StringUtils.isNotEmpty(processType);
        MergeControlService mergeService = MergeControlService.getInstance();
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        // Whether rows get a name is decided from the first org's type; an empty tree gives false.
        boolean isContainName = CollectionUtils.isNotEmpty(orgTree) ? orgTree.get(0).getDynamicObjectType().getProperties().containsKey("name") : false;
        List<Map<String, Object>> result = new ArrayList<>(orgTree.size());
        Set<Long> memberIds = orgTree.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Merge data for all org ids is fetched in one batch call.
        Map<Long, MergeData> mcDataMap = MergeStatusService.getInstance()
                .batchGetMcData(modelId, scenarioId, yearId, periodId, memberIds);

        //获取校验状态
        Map<Long, Pair<String, String>> chkResult = isChkCheck
                ? mergeService.getChkCheckResult(modelId, scenarioId, yearId, periodId, memberIds, processType) : null;
        for (DynamicObject org : orgTree) {
            // 当前组织
            long orgId = org.getLong("id");

            Map<String, Object> rowObj = getRowObj(org);
            // Every org id must have an entry in mcDataMap, because getMergeStatus is called on
            // the looked-up value directly.
            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            rowObj.put("calculatestatus",mcStatus.getCalculate().getStatus());
            rowObj.put("pccalculatestatus", mcStatus.getConvert().getStatus());
            rowObj.put("flowstatus", mcStatus.getFlow().getStatus());
            rowObj.put("pcflowstatus", mcStatus.getPcFlow().getStatus());
            rowObj.put("archivestatus", mcStatus.getArchive().getStatus());
            // The ec data id is recorded only when ec data exists; this is what later marks the
            // row as having a merge control for the back count.
            DynamicObject ecData = mergeData.getEcData();
            if (null != ecData) {
                rowObj.put(MERGEDATAID_EC, ecData.getLong("id"));
                if (isContainName) {
                    rowObj.put("name", org.getString("name"));
                }
            }
            // 校验状态
            if (isChkCheck) {
                // Check results are keyed by the org the row was copied from, falling back to the
                // org itself when copyfrom is 0.
                long baseOrgId = org.getLong("copyfrom");
                baseOrgId = baseOrgId == 0 ? orgId : baseOrgId;
                Pair<String, String> chkPair = null;
                if (chkResult != null) {
                    chkPair = chkResult.get(baseOrgId);
                }
                String checkResult;
                // With no stored result, a successful calculation gives C and anything else gives
                // B; with a result, the ERPT process type takes the pair's first value and any
                // other type the second.
                if (chkPair == null)
                    checkResult = mcStatus != null && mcStatus.getCalculate().isSuccess() ? "C" : "B";
                else
                    checkResult = Objects.equals(processType, AdjustTypeEnum.ERPT.getValue()) ? chkPair.p1 : chkPair.p2;
                rowObj.put("chkstatus", checkResult);
            }
            result.add(rowObj);
        }
        return result;
    }

    /**
     * 查询调整方案审核状态
     * @param orgTree 组织树
     * @param fixedItem 维度成员
     * @param entityType 展示层级
     * @param processType 处理类型
     * @return 组织行数据
     */
    public static List<Map<String, Object>> queryAdjustAuditStatus(DynamicObjectCollection orgTree,
                                                                   FixedItem fixedItem, EntryType entityType,  String processType) {
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();

        // Numbers of the orgs that have unaudited adjustments for this model, scenario, year and
        // period.
        Set<String> unAuditOrSet = AdjustmentServiceHelper.collectUnAuditAdjust(modelId, scenarioId, yearId,
                periodId, orgTree);

        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject org : orgTree) {
            // The number is compared with the numbers of the orgs with unaudited adjustments.
            String orgNumber = org.getString("number");
            Map<String, Object> rowObj = getRowObj(org);
            // The root "Entity" gets no adjuststatus, so it counts under the null status group.
            if (!"Entity".equalsIgnoreCase(orgNumber)) {
                // 1 marks an org with unaudited adjustments, 0 one without.
                int status = unAuditOrSet.contains(orgNumber) ? 1 : 0;
                rowObj.put("adjuststatus", status);
            }
            result.add(rowObj);
        }
        return result;
    }


    /**
     * Base row with only id and number; the query methods add their status columns to it.
     */
    private static Map<String, Object> getRowObj(DynamicObject org) {
        Map<String, Object> rowObj = new HashMap<>(8);// 列表行数据
        rowObj.put("id", org.getLong("id"));
        rowObj.put("number", org.get("number"));
        return rowObj;
    }

    /**
     * 获取组织树范围
     * @param fixedItem 维度成员
     * @param pid 根组织ID
     * @param pageItem 组织范围
     * @param isContainSelf 是否包含自身
     * @return 有权限且有效的组织
     */
    public static DynamicObjectCollection getOrgTree(FixedItem fixedItem, Long pid, String pageItem, boolean isContainSelf) {
        DynamicObjectCollection orgTree = new DynamicObjectCollection();
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        String yearNum = fixedItem.getFyNum();

        boolean isContainName = false; //汇率调整才需要
        // The root and all its descendants come from the member cache, not from a database query.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, pid);
        List<IDNumberTreeNode> list = new ArrayList<>(1 + orgNode.getAllChildren().size());
        list.add(orgNode);
        list.addAll(orgNode.getAllChildren());
        // A one-row query for the root only supplies the row type, so each built org has the id,
        // memberid, number and copyfrom fields.
        DynamicObjectType entityType = getOrg(modelId, pid, isContainName).getDynamicObjectType();
        for (IDNumberTreeNode node : list) {

            DynamicObject org = new DynamicObject(entityType);
            org.set("id", node.getId());
            org.set("number", node.getNumber());
            // memberid repeats id to match the memberid alias in the queried type.
            org.set("memberid", node.getId());
            org.set("copyfrom", node.getCopyfromId());
            orgTree.add(org);

        }

        // 过滤组织的权限范围
        Set<Long> noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree", modelId);
        List<DynamicObject> dynList = orgTree.stream().filter(o -> !noPermMembers.contains(o.getLong("id")))
                .collect(Collectors.toList());
        orgTree = new DynamicObjectCollection();
        orgTree.addAll(dynList);

        // 过滤无效组织
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(
                modelId, scenarioId, yearNum, periodId);
        // Removes orgs outside the merge structure for this scenario, year and period; the call
        // changes orgTree itself.
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgTree);

        // delNoMergeOrgListAll is applied to the tree only when model parameter CM030 is false.
        if (!ConfigServiceHelper.getBoolParam(modelId, "CM030")) {
            OrgServiceHelper.delNoMergeOrgListAll(orgTree, modelId, scenarioId, yearId, periodId);
        }
        return orgTree;
    }

   /**
    * Queries the entity member row with the given id within the model; name is added to the
    * selected fields only when requested.
    */
   public static DynamicObjectCollection getOrg(Long modelId, long orgId, boolean isContainName) {
        QFilter qcs = new QFilter("model", "=", modelId);
        qcs.and("id", "=", orgId);
        String ORGSELECT_FIELDS = "id,id as memberid,number,copyfrom";
        if (isContainName) {
            ORGSELECT_FIELDS += ",name";
        }
        return QueryServiceHelper.query("bcm_entitymembertree", ORGSELECT_FIELDS, new QFilter[]{qcs});
    }


    /**
     * 【退回】次数TopN组织
     */
    public static Map<String, Integer> queryMergeBackData(FixedItem fixedItem, int topNum) {
        // Returns an empty map when dimensions are missing or the entity id is not a valid long.
        if(fixedItemNull(fixedItem) || !LongUtil.isvalidLong(fixedItem.getEntityId())){
            return new LinkedHashMap<>(0);
        }
        DynamicObjectCollection orgTree = getOrgTree(fixedItem, fixedItem.getEntityId(), "show_table", true);// 默认"show_table"
        // No process type is passed, so the rows carry no check status.
        List<Map<String, Object>> list = queryMergeControlEntity(orgTree, fixedItem, null, null);

        // 合并控制上退回次数
        Set<Long> mergeControlIds = list.stream().filter(e -> e.containsKey(MERGEDATAID_EC))
                .map(e -> (Long) e.get(MERGEDATAID_EC)).collect(Collectors.toSet());
        // 查询退回次数最多的前topNum个合并控制
        LinkedHashMap<Long, Integer> flowTaskMap = countFlowTask(mergeControlIds, StageOpTypeEnum.BACK.getCode(), topNum);
        // Empty when no org has ec merge data or none of them has a back task.
        if (flowTaskMap.isEmpty()) {
            return new LinkedHashMap<>(0);
        }
        // A merge-control id can appear on several rows; uniqueMcId gives the count only to the
        // first such row, so each merge control is ranked once.
        Set<Long> uniqueMcId = new HashSet<>(flowTaskMap.size());
        for (Map<String, Object> e : list) {
            Long mergeControlId = (Long)e.get(MERGEDATAID_EC);
            if (null != mergeControlId && (flowTaskMap.containsKey(mergeControlId)) && uniqueMcId.add(mergeControlId)) {
                e.put(BACK_NUM, flowTaskMap.get(mergeControlId));
            }
        }

        // Rows without a count are dropped, and the rest are sorted by count, highest first.
        list.removeIf(e -> !e.containsKey(BACK_NUM));
        list.sort((o1, o2) -> ((Integer)o2.get(BACK_NUM)).compareTo((Integer)o1.get(BACK_NUM)));

        //过滤有效组织
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(
                fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyNum(), fixedItem.getPeriodId());
        // Looks up the names of orgs still valid in the merge structure; an org missing from this
        // map gets a null name in its key.
        Map<Long, String> orgId2Names = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(filterOrgStructParam,
                        list.stream().map(e -> (Long) e.get("id")).collect(Collectors.toList()));

        // Keys are number_name, e.g. org E01 named NameA with 4 backs gives E01_NameA=4; the map
        // keeps the descending order and holds at most topNum entries.
        Map<String, Integer> dataMap = new LinkedHashMap<>(topNum);
        int index = 0;
        for (Map<String, Object> e : list) {
            if (index >= topNum) {
                break;
            }
            String name = orgId2Names.get(e.get("id"));
            dataMap.put(e.get("number") + "_" + name, (Integer)e.get(BACK_NUM));
            index ++;
        }

        return dataMap;
    }

    /**
     * 统计后续操作任务
     *
     * @param bizIds 业务id集合
     * @param action 阶段操作类型
     * @param topNum 取前几条
     * @return <业务id, 任务数量>
     */
    private static LinkedHashMap<Long, Integer> countFlowTask(Set<Long> bizIds, String action, int topNum) {
        // An empty id set returns without querying, which also avoids an empty IN list.
        if (CollectionUtils.isEmpty(bizIds)) {
            return new LinkedHashMap<>(0);
        }
        LinkedHashMap<Long, Integer> flowTaskMap = new LinkedHashMap<>(topNum);
        StringBuilder sqlBuilder = new StringBuilder();
        // The SQL groups flow tasks of the given action by business id and keeps the topNum
        // largest counts through select top; ids are joined as plain numbers.
        sqlBuilder.append("select top ").append(topNum).append(" a.fbizid as bizid,count(1) as total ");
        sqlBuilder.append("from t_bcm_flowtask a ");
        sqlBuilder.append("where a.fbizid in (");
        String ids = String.join(",", bizIds.stream().map(e -> e.toString()).collect(Collectors.toList()));
        sqlBuilder.append(ids).append(")");
        sqlBuilder.append("and a.faction = '").append(action).append("' ");
        sqlBuilder.append("group by a.fbizid ");
        sqlBuilder.append("order by count(1) desc ");
        // Rows arrive in descending count order, and the LinkedHashMap keeps that order for the
        // caller.
        DB.query(DBRoute.of("bcm"), sqlBuilder.toString(), rs -> {
            while (rs.next()) {
                Long bizid = rs.getLong("bizid");
                int total = rs.getInt("total");
                flowTaskMap.put(bizid, total);
            }
            return null;
        });
        return flowTaskMap;
    }

    /**
     * 查询体系/方案/组织体系/动态维度的卡片标题
     * @param modelId 体系id
     * @param dimKey 维度key
     * @return 卡片标题
     */
    public static String getDimTitle(Long modelId, String dimKey) {
        String name = "";
        if (Objects.equals("model", dimKey)) { // 体系
            name = ResManager.loadKDString("体系", "TaskCardHelper_1",
                    "fi-bcm-formplugin");
        } else if (Objects.equals("cslscheme", dimKey)) { // 组织视图
            name = ResManager.loadKDString("组织视图", "TaskCardHelper_2",
                    "fi-bcm-formplugin");
        } else { // 其他维度: 实体/币种/方案/年份
            // Other keys must match a DimTypesEnum constant name once upper-cased, or valueOf
            // throws IllegalArgumentException; e.g. "entity" resolves to ENTITY.
            DimTypesEnum dimTypesEnum = DimTypesEnum.valueOf(dimKey.toUpperCase(Locale.ENGLISH));
            // With a valid model, the dimension's name in that model is used, falling back to the
            // enum name when that name is empty; without a valid model, only the enum name is
            // used.
            if (LongUtil.isvalidLong(modelId)) {
                String dimName = MemberReader.getDimensionNameById(
                        MemberReader.getDimensionIdByNum(modelId, dimTypesEnum.getNumber()));
                name = StringUtils.isNotEmpty(dimName) ? dimName : dimTypesEnum.getName();
            } else {
                name = dimTypesEnum.getName();
            }

        }
        return name;
    }
}
