/*
 * Marks a set of organisations as data-versioned for one model, scenario, fiscal year and period
 * during a merge-control submit. doSubmit runs init, check and submit in that order, and they
 * share state through the ctx, orgIds and quoteSceneItem fields. init builds orgIds from the
 * selected orgs and an include option, check narrows or clears the list, and submit acts only on
 * what is left. submit saves the versioned flags, widens the cube point scope and may copy data,
 * all in one transaction, and then drops the cached entry for that period.
 */
package kd.fi.bcm.business.mergecontrol.versioned;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeEntityService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 数据版本化
 */
public class DataVersionedExecutor implements IMergeExecutor {
    
    MergeEntityService meService = MergeEntityService.getInstance();
    
    /**
     * Set at the start of doSubmit, and read by every later step, so init, check and submit must
     * not run before it.
     */
    protected McContext ctx;
    
    /**
     * The working org id list: init fills it, check removes entries or empties it, and submit and
     * dataCopy read it.
     */
    List<Long> orgIds = new ArrayList<>();
    
    /**
     * The scenario quoted by the current scenario, stored by init for dataCopy.
     */
    SimpleItem quoteSceneItem;
    
    /**
     * 提交
     */
    @Override
    public ResultBox doSubmit(McContext mcContext) {
        this.ctx = mcContext;
        init();
        // submit runs even when check reports a problem. check signals a refusal by leaving orgIds
        // empty, so submit then returns an empty result. The check messages are appended so the
        // caller gets both.
        ResultBox check = check();
        ResultBox result = submit();
        result.append(check);
        return result;
    }
    
    // 初始化要提交的机构
    public void init() {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
    
        Collection<SimpleItem> orgList = ctx.getOrgList();
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(ctx.getModelNum(), scenarioId);
        // A scenario that quotes none gives NotFoundTreeNode; check() then refuses it.
        IDNumberTreeNode quoteScene = (IDNumberTreeNode)sceneNode.getProperty("quoteNode");
        // Kept as a SimpleItem so dataCopy can put it into its FixedItem.
        quoteSceneItem = SimpleItem.newOne(quoteScene.getId(), quoteScene.getNumber());
        String opt = (String)ctx.getDataMap().get("includeOption");
    
        // Option "1" takes only the selected orgs.
        if ("1".equals(opt)) {
            orgIds = orgList.stream().map(SimpleItem::getId).collect(Collectors.toList());
        } else if ("2".equals(opt)) {
            for (SimpleItem simpleItem : orgList) {
                long orgId = simpleItem.getId();
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                orgIds.add(orgId);
                if (orgNode != IDNumberTreeNode.NotFoundTreeNode && !orgNode.isLeaf()) {
                    orgIds.addAll(orgNode.getAllChildren().stream().map(IDNumberTreeNode::getId).collect(Collectors.toList()));
                }
            }
        } else if ("3".equals(opt)) {
            // Option "3" adds each selected org plus all its ancestors, collected by
            // searchParentId.
            for (SimpleItem simpleItem : orgList) {
                long orgId = simpleItem.getId();
                List<Long> pOrgIds = new ArrayList<>(16);
                searchParentId(modelId, orgId, pOrgIds);
                orgIds.addAll(pOrgIds);
            }
        }
    
        // Loads the org rows and drops those the merge structure of this scenario, year and period
        // excludes. The collection is filtered in place, because the next line reads orgColl back.
        DynamicObjectCollection orgColl = OrgServiceHelper.getOrgList(modelId, orgIds);
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyId, periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgColl);
        orgIds = orgColl.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }
    
    /**
     * Recursively adds orgId and its ancestors. It stops at an unknown member or at the root
     * numbered "Entity", and the root itself is not added. Both the base node and every share node
     * are walked, so an org shared under two parents brings in both parent chains. Example: C
     * under B under A under Entity gives C, B, A, and the contains check keeps an ancestor reached
     * twice from being listed twice.
     */
    private void searchParentId(long modelId, long orgId, List<Long> orgIds) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        if (orgNode == IDNumberTreeNode.NotFoundTreeNode || "Entity".equals(orgNode.getNumber())) {
            return;
        } else {
            if (!orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
            List<IDNumberTreeNode> shareNodes = orgNode.getBaseTreeNode().getShareNodes();
            shareNodes.add(orgNode.getBaseTreeNode());
            for (IDNumberTreeNode shareNode : shareNodes) {
                IDNumberTreeNode parent = shareNode.getParent();
                searchParentId(modelId,parent.getId(),orgIds);
            }
        }
        
    }
    
    /**
     * Validates orgIds and narrows it. Each failing step adds a message and leaves the list empty,
     * which is how submit knows to do nothing.
     */
    public ResultBox check() {
        ResultBox result = ResultBox.of();
    
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        
        if (orgIds.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
    
        boolean isQuoteScene = meService.isQuoteScene(modelId,scenarioId);
    
        // Only a scenario that quotes another one can be versioned. Otherwise everything is
        // cleared.
        if (!isQuoteScene) {
            result.add(MergeMessage.ONLY_VERSIONED.getText());
            orgIds.clear();
            return result;
        }
    
        Set<String> versionOrgs = meService.getAllVersionedOrgs(modelId, scenarioId, fyId, periodId);
        // Drops orgs that are already versioned for this period and orgs whose "datastatus" period
        // check fails. versionOrgs holds numbers, so each id is resolved to its member number
        // first.
        orgIds.removeIf(o -> {
            IDNumberTreeNode orgNode1 = MemberReader.findEntityMemberById(modelId, o);
            return versionOrgs.contains(orgNode1.getNumber()) || !PeriodSettingHelper.checkPeriodStatus(modelId, orgNode1.getNumber(), scenarioId, fyId, periodId, "datastatus");
        });
    
        if (orgIds.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
    
        // 校验操作数据权限
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId,orgIds.get(0));
        // The dimension id is taken from the first org and used for all of them; the HashSet
        // removes duplicate ids.
        Map<Long, PermEnum> permMap = MemberPermHelper.getPermByMemberIds(DimEntityNumEnum.ENTITY.getEntityNum(),modelId, new HashSet<>(orgIds), orgNode.getDimId());
        // 筛选出无权限的
        Set<String> noPermOrgs = orgIds.stream().filter(o -> PermEnum.READWRITE != permMap.get(o))
                .map(o -> {return MemberReader.findEntityMemberById(modelId, o).getNumber();})
                .collect(Collectors.toSet());
    
        // One org without read-write permission rejects the whole batch. This includes an org with
        // no entry in permMap, because null is not READWRITE. The numbers of such orgs are joined
        // with commas into the message.
        if (!noPermOrgs.isEmpty()) {
            result.add(String.format(MergeMessage.NO_ORGPERM.getText(), String.join(",", noPermOrgs)));
            orgIds.clear();
            return result;
        }
        return result;
    }
    
    /**
     * 提交操作
     */
    protected ResultBox submit() {
        
        ResultBox result = ResultBox.of();
        
        if (orgIds.isEmpty()) {
            return result;
        }
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        
        // Rows are created first so the batch load finds one per org. If nothing loads, nothing is
        // saved and the cache is left as it is.
        meService.batchInitMcData(modelId, scenarioId, fyId, periodId, orgIds);
        DynamicObject[] mcData = meService.batchLoadMcData(modelId, scenarioId, fyId, periodId, orgIds);
        for (DynamicObject dyn : mcData) {
            dyn.set("versioned", true);
            dyn.set("modifytime", TimeServiceHelper.now());
        }
        if (mcData.length == 0) {
            return result;
        }
        // The save, the cube scope and the copy share one transaction. An exception from any of
        // them marks a rollback and becomes an error message instead of propagating.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(mcData);
                execCubeDataScope();
                dataCopy();
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.getMessage());
            }
        }
        // Runs after the transaction closes, whether it committed or rolled back.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(meService.packKey(modelId, scenarioId, fyId, periodId));
        return result;
    }
    
    /**
     * 保存cube数据域的构建
     */
    protected void execCubeDataScope() {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();

        // Reads every versioned org of the period, not only this batch, after the save made
        // earlier in the same transaction.
        Set<String> orgNumbers = meService.getAllVersionedOrgs(modelId, scenarioId, fyId, periodId);

        Set<String> versionedOrgs = new HashSet<>(orgNumbers);

        // The direct merge children of each org are added by the second value of each pair, so the
        // scope covers each versioned org and the orgs merged into it.
        for (String orgNumber : orgNumbers) {
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgNumber);
            OrgBuilder build = OrgBuilder.build(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
                    ctx.getPeriodId());
            OrgNode orgNode = build.genOrgNode(org.getId());
            build.extendDirectChildren(orgNode);
            PairList<Long, String> pair = orgNode.getMergeChildrenRelaWithParentPair();
            versionedOrgs.addAll(pair.toList().stream().map(p -> p.p2).collect(Collectors.toSet()));
        }

        PairList<String, Object> pairList = new PairList<>();
        // With no orgs the pair list stays empty, and it is still passed to addOrgPointScope.
        if (!versionedOrgs.isEmpty()) {
            // 加入点权限
            pairList.addPair(PresetConstant.FY_DIM, ctx.getFyNum());
            pairList.addPair(PresetConstant.PERIOD_DIM, ctx.getPeriodNum());
            pairList.addPair(PresetConstant.ENTITY_DIM, versionedOrgs);
        }
        OlapServiceHelper.addOrgPointScope(ctx.getModelNum(), ctx.getScenariodNum(), pairList);
    }

    private void dataCopy() {
        // Only Boolean.TRUE under "iscopy" starts a copy; null or a string "true" does not.
        boolean isCopy = Boolean.TRUE.equals(ctx.getDataMap().get("iscopy"));

        if (isCopy) {
            FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(ctx.getModelId(), ctx.getModelNum()), quoteSceneItem,
                    SimpleItem.newOne(ctx.getFyId(), ctx.getFyNum()), SimpleItem.newOne(ctx.getPeriodId(), ctx.getPeriodNum()));

            //机构成员
            List<SimpleItem> orgList = new ArrayList<>(16);
            // Only leaf orgs go into the copy; parent orgs are skipped.
            for(Long orgId: orgIds) {
                IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModelNum(), orgId);
                if (org.isLeaf()) {
                    orgList.add(SimpleItem.newOne(orgId, org.getNumber()));
                }
            }
            fixedItem.setOrgList(orgList);
            // The quoted scenario from init sits in the fixed item, and the current scenario is
            // passed as the second argument.
            DataVersionCopyService.getInstance().executeService(fixedItem,SimpleItem.newOne(ctx.getScenarioId(),ctx.getScenariodNum()));
        }
    }

}
