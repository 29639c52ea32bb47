/*
 * Archives the merge-unit records of the organizations chosen in a merge-control context. doSubmit
 * stores the context and then runs init, check and submit in that order, and they share state
 * through ctx, sortOrg, mcDataMap and checkedList. init widens the chosen organizations to include
 * their descendants, filters that list, and batch-loads the merge data for each organization.
 * check then picks out the organizations that can be archived, and submit marks those records and
 * saves them in one transaction.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * @description: 组织归档
 */
public class MergeArchiveExecutor implements IMergeExecutor {

    public static final Log logger = LogFactory.getLog(MergeArchiveExecutor.class);

    protected McContext ctx;
    /**
     * Merge data keyed by organization id. init fills it, and check and submit look up each
     * organization of sortOrg or checkedList in it.
     */
    Map<Long, MergeData> mcDataMap = new HashMap<>();
    List<DynamicObject> sortOrg = new ArrayList<>();
    List<DynamicObject> checkedList = new ArrayList<>();

    @Override
    public ResultBox doSubmit(McContext mcContext) {
        this.ctx = mcContext;
        init();
        // submit runs even when check reports errors. It saves only checkedList, which check
        // empties whenever the batch is blocked. The check messages are appended after the
        // messages from submit.
        ResultBox check = check();
        ResultBox result = submit();
        result.append(check);
        return result;
    }

    public void init() {

        long modelId = this.ctx.getModelId();
        long scenarioId = this.ctx.getScenarioId();
        long yearId = this.ctx.getFyId();
        long periodId = this.ctx.getPeriodId();

        Collection<SimpleItem> orgList = this.ctx.getOrgList();

        List<Long> orgIds = orgList.stream().map(SimpleItem::getId).collect(Collectors.toList());

        //记录中存在的组织，也就是都先忽略掉权限
        this.sortOrg = getAllArchiveOrgList(modelId, orgIds);

        // 过滤掉不在合并范围内的组织
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, this.ctx.getFyNum(), periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, this.sortOrg);

        //根据要处理的维度组织过滤掉不具有权限的组织成员，不下钻
        Set<Long> noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree", modelId);
        // Only organizations whose own id is in the no-permission set are removed. Their children
        // are not looked at separately.
        this.sortOrg = this.sortOrg.stream().filter(o -> !noPermMembers.contains(o.getLong("id"))).collect(Collectors.toList());

        //引用场景过滤掉没有版本
        if (MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
            Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, this.ctx.getFyId(), this.ctx.getPeriodId());
            // If the quote scene yields no versioned organizations, this filter is skipped and the
            // list is left as it was.
            if (!allVersionedOrgs.isEmpty()) {
                this.sortOrg = this.sortOrg.stream().filter(e -> allVersionedOrgs.contains(e.getString("number"))).collect(Collectors.toList());
            }
        }

        // 批量加载合并单元数据
        List<Long> sorgIds = this.sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // Data is loaded only for the organizations that survived the filters above.
        this.mcDataMap = MergeStatusService.getInstance()
                .batchLoadMcData(modelId, scenarioId, yearId, periodId, sorgIds);

    }

    /**
     * Turns each chosen id into that organization plus all of its descendants when it is not a
     * leaf. Ids whose node id is not positive are dropped. A chosen organization that is also a
     * descendant of another chosen one appears twice; check skips the repeat by number. The result
     * is sorted by ascending level, so a level 1 parent comes before its level 2 children.
     */
    private List<DynamicObject> getAllArchiveOrgList(long modelId, List<Long> orgIds) {
        // 1.找出待处理的所有组织 - 组织id列表
        List<Long> scopeOrgIds = new ArrayList<>(orgIds.size());
        orgIds.forEach(orgId -> {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            if (orgNode.getId() > 0L) {
                scopeOrgIds.add(orgId);
                if (!orgNode.isLeaf()) {
                    scopeOrgIds.addAll(orgNode.getAllChildrenIds());
                }
            }
        });
        // 2.查询详细信息
        DynamicObjectCollection sortOrg = OrgServiceHelper.getOrgList(modelId, scopeOrgIds);
        // 3.按层级从小到大排序
        return sortOrg.stream().
                sorted(Comparator.comparingInt(org -> org.getInt("level")))
                .collect(Collectors.toList());
    }

    public ResultBox check() {
        ResultBox result = ResultBox.of();
        // With nothing to process, check returns only the EMPTY_DATA message and checkedList keeps
        // its earlier contents. On the first call that list is empty, so submit saves nothing.
        if (this.sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        Set<String> dealOrgNumber = new HashSet<>(this.sortOrg.size());
        this.checkedList = new ArrayList<>(this.sortOrg.size());

        boolean isClear = false;
        for (DynamicObject org : this.sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");
            // 跳过重复编码的组织
            if (!dealOrgNumber.add(orgNumber)) {
                continue;
            }
            MergeData mergeData = this.mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            // An organization that has not been submitted is reported as an error and sets
            // isClear, which may block the whole batch below.
            if (!mcStatus.getFlow().isSubmit()) {
                result.addError(String.format(MergeMessage.NOT_SUBMIT.getText(), orgNumber));
                isClear = true;
                continue;
            }

            // An organization that is already archived is reported as a plain message, not an
            // error, and is left out.
            if (mcStatus.getArchive().isArchive()) {
                result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNumber));
                continue;
            }

            this.checkedList.add(org);
        }

        // If any organization in the list is not a leaf and at least one was unsubmitted, nothing
        // is archived. The SKIP_SUBMIT error is placed first and checkedList is cleared. Example:
        // parent P with child C, where C is unsubmitted, archives neither. With leaves only, the
        // unsubmitted ones are skipped and the rest are archived.
        boolean isNotLeaf = this.sortOrg.stream().anyMatch(o -> !o.getBoolean("isleaf"));
        if (isNotLeaf && isClear) {
            ResultBox newResult = ResultBox.of();
            newResult.addError(MergeMessage.SKIP_SUBMIT.getText());
            newResult.append(result);
            result = newResult;
            this.checkedList.clear();
        }

        return result;
    }

    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        List<DynamicObject> mcList = new ArrayList<>(this.checkedList.size());
        for (DynamicObject dyn : this.checkedList) {
            long memberId = dyn.getLong("id");
            MergeData mergeData = this.mcDataMap.get(memberId);
            DynamicObject mcData = mergeData.getEcData();
            // Only the in-memory record loaded by init is changed here. The save below writes it.
            mcData.set("archivestatus", "D");
            mcList.add(mcData);
        }
        // 批量提交
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]));
                // Logs the archived count against the count of filtered organizations, for example
                // 3/5.
                logger.debug(OpItemEnum.ARCHIVE.getName() + ResultStatusEnum.SUCCESS.getName() + mcList.size() + "/" + this.sortOrg.size());
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.toString());
            }
        }
        return result;
    }


}
