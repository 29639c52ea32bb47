/*
 * Saves an exchange-rate scheme as a member of a model's entity dimension and keeps its shared
 * scenarios in step. The transaction step looks up an entity tree node whose number matches the
 * scheme's number. If none exists, it creates the member and its tree node under the RateEntity
 * node, stores the permission class, and creates the multidimensional-store member. It then
 * refreshes the org point scopes of every versioned scenario. If the node already exists, only its
 * name and permission class are updated. When sharing is switched on, the scheme's scenario rows
 * are rewritten, and on update the added or removed scenarios get rate data copied in or deleted,
 * with operation log entries.
 */
package kd.fi.bcm.opplugin.exchangerate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateCopyServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class ExchangeRatePlanSaveOp extends AbstractOperationServicePlugIn {

    private static final String SCENE = "scene";
    private static final String FY = "fy";
    private static final String PERIOD = "period";
    /**
     * Resource project name passed to every ResManager.loadKDString lookup for log titles and
     * messages.
     */
    private static final String SYSTEM_TYPE = "fi-bcm-opplugin";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is registered here so it runs before beginOperationTransaction touches any
        // data.
        e.addValidator(new ExchangeRatePlanSaveValidator());
    }

    @Override
    public void beginOperationTransaction(
            BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The caller passes the current model, scenario, year, period and entity as a serialized
        // FixedItem in the "context" option variable. It is the source context when copying or
        // deleting shared-scene rate data.
        String ctxStr = this.getOption().getVariableValue("context");
        FixedItem ctx = (FixedItem) ObjectSerialUtil.deSerializedBytes(ctxStr);
        // Only the first data entity is read, so one scheme member is created or updated per call.
        DynamicObject dot = e.getDataEntities()[0];
        long modelId = dot.getLong("model.id");

        String modelNumber = dot.getString("model.number");
        // A match on both number and model decides between the create branch and the rename branch
        // below.
        QFilter filter = new QFilter("number", QCP.equals, dot.getString("number"));
        filter.and("model", QCP.equals, modelId);
        DynamicObject rateorg = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree",
                "id,name,model,issharescene", filter.toArray());
        if (rateorg == null) {
            DynamicObject rateMember = BusinessDataServiceHelper.newDynamicObject("bcm_entitymember");// 创建成员
            DimensionServiceHelper.initDimensionDyObjectWithOrg(rateMember);// 初始化成员
            rateMember.set("name", dot.get("name"));
            rateMember.set("number", dot.getString("number"));
            rateMember.set("model", dot.get("model"));
            rateMember.set("dimension", dot.get("dimension"));
            // The member is saved first because the tree node references it through its "member"
            // field.
            BusinessDataWriter.save(rateMember.getDynamicObjectType(), new Object[]{rateMember});

            DynamicObject rateTree = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");// 创建树节点
            DimensionServiceHelper.initDimensionDyObject(rateTree);// 初始化树
            rateTree.set("model", dot.get("model"));
            rateTree.set("dimension", dot.get("dimension"));
            // The parent is the model's RateEntity node, which is why level is 3 and longnumber is
            // built as Entity!RateEntity!<number>.
            QFilter qFilter = new QFilter("model", QCP.equals, modelId).and("number", QCP.equals, "RateEntity");
            DynamicObject entity = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree",
                    "id,name,model,permclass,issharescene", new QFilter[]{qFilter});
            rateTree.set("parent", entity);
            rateTree.set("level", 3);
            rateTree.set("member", rateMember);
            rateTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
            rateTree.set("isleaf", Boolean.TRUE);
            rateTree.set("longnumber", "Entity!RateEntity!" + dot.getString("number"));
            rateTree.set("number", dot.getString("number"));
            rateTree.set("name", dot.getString("name"));
            rateTree.set("issharescene", dot.get("issharescene"));
            rateTree.set("issysmember", "0");
            rateTree.set("isexchangerate", Boolean.TRUE);
            // New exchange-rate nodes go after the existing ones in display order. For example,
            // existing dseq values 4 and 7 give 8, and none gives 1.
            rateTree.set("dseq", getDseqByDim(dot.get("dimension.id")) + 1);
            QFilter qf = new QFilter("number", QCP.equals, "DefaultRateScheme")
                    .and("model", QCP.equals, modelId);
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[]{qf});
            rateTree.set("cslscheme", dy.getLong("id"));
            // One bizchangerds row records the node as initially added, with the current user and
            // time as modifier, modify time and effective date.
            DynamicObjectType entityType = rateTree.getDynamicObjectCollection("bizchangerds").getDynamicObjectType();
            DynamicObject tmpData = new DynamicObject(entityType);
            tmpData.set("bizmodifytime", new Date());
            RequestContext tx = RequestContext.get();
            tmpData.set("bizmodifier", tx.getUserId());
            tmpData.set("bizeffdate", new Date());
            tmpData.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
            rateTree.getDynamicObjectCollection("bizchangerds").add(tmpData);
            // The tree node must be saved before saveScene and savePermClass, because both use its
            // generated id.
            BusinessDataWriter.save(rateTree.getDynamicObjectType(), new Object[]{rateTree});
            if (dot.getBoolean("issharescene")) {
                // isUpdate is FALSE for a new node, so saveScene only logs the chosen scenarios
                // and does not copy or delete store data.
                saveScene(ctx, rateTree.getLong("id"), dot.getDynamicObjectCollection("mulscene"), Boolean.FALSE);
            }

            PermClassEntityHelper.savePermClass("bcm_entitymembertree", rateTree.getLong("id"), modelId,
                    dot.getDynamicObject("permclass"));

            OlapServiceHelper.createMember(modelNumber, dot.getDynamicObject("dimension").getString("number"),
                    dot.getString("number"), 5, "RateEntity");

            // For each versioned scenario of the model, all rate orgs are added to the point
            // scope, then the rate-org point scope is dropped. A failure for one scenario is
            // swallowed so that the remaining scenarios and the transaction still proceed.
            QFilter sqf = new QFilter("model", QCP.equals, modelId);
            sqf.and("isversioned", QCP.equals, true);
            DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_scenemembertree", "number",
                    sqf.toArray());
            PairList<String, Object> allRateOrgPairList = OrgServiceHelper.getAllRateOrgPairList(modelId);
            for (DynamicObject dyn : dyns) {
                try {
                    OlapServiceHelper.addOrgPointScope(modelNumber, dyn.getString("number"), allRateOrgPairList);
                    OlapServiceHelper.dropRateOrgPointScope(modelNumber, dyn.getString("number"));
                } catch (Exception e1) {
                    // ignore exception
                }
            }
        } else {
            // An existing node is only renamed; its parent, dseq, issharescene and other fields
            // stay as stored.
            rateorg.set("name", dot.getString("name"));
            BusinessDataWriter.save(rateorg.getDynamicObjectType(), new Object[]{rateorg});
            PermClassEntityHelper.savePermClass("bcm_entitymembertree", rateorg.getLong("id"), modelId,
                    dot.getDynamicObject("permclass"));
            if (dot.getBoolean("issharescene")) {
                saveScene(ctx, rateorg.getLong("id"), dot.getDynamicObjectCollection("mulscene"), Boolean.TRUE);
            }
        }

    }

    /**
     * Splits the change into removed and added scenario numbers by list membership. For example,
     * old [A,B] and new [B,C] give delete [A] and add [C]. The change log is written whenever
     * either list is non-empty, even if both hold the same numbers.
     */
    private void updateSceneHandle(FixedItem ctx, List<String> oldSceneNumbers, List<String> newSceneNumbers) {
        if (CollectionUtils.isEmpty(oldSceneNumbers) && CollectionUtils.isEmpty(newSceneNumbers)) {
            return;
        }
        // 要删除的
        List<String> listToDelete = oldSceneNumbers.stream().filter(item ->
                !newSceneNumbers.contains(item)
        ).collect(Collectors.toList());

        // 要新增的
        List<String> listToAdd = newSceneNumbers.stream().filter(item ->
                !oldSceneNumbers.contains(item)
        ).collect(Collectors.toList());

        OperationLogUtil.writeOperationLog(ResManager.loadKDString("更新共享情景", "ExchangeRatePlanSaveOp_1", SYSTEM_TYPE),
                String.format(ResManager.loadKDString("由%1$s变更成%2$s", "ExchangeRatePlanSaveOp_2", SYSTEM_TYPE),
                        String.join(",", oldSceneNumbers), String.join(",", newSceneNumbers)),
                ctx.getModelId(), "bcm_exchangerateplan_edit");

        // Deletions run before additions, and each helper returns early on an empty list.
        handleDeleteScene(ctx, listToDelete);

        handleAddScene(ctx, listToAdd);
    }

    /**
     * For each removed scenario number, builds a target context from the source context with only
     * the scenario swapped. It then deletes that scenario's exchange-rate data for the same model,
     * year, period and entity.
     */
    private void handleDeleteScene(FixedItem ctx, List<String> listToDelete) {
        if (CollectionUtils.isEmpty(listToDelete)) {
            return;
        }
        String number = ctx.getModelNum();
        listToDelete.forEach(s -> {
            // 目标情景的ctx
            IDNumberTreeNode node = MemberReader.findScenaMemberByNum(number, s);
            SimpleItem scenario = SimpleItem.newOne(node.getId(), s);
            FixedItem tgtCtx = FixedItem.newOne(ctx.getModel(), scenario, ctx.getFy(), ctx.getPeriod(), ctx.getEntity());
            ExchangeRateCopyServiceHelper.deleteExchangeRate(tgtCtx);
        });
        OperationLogUtil.writeOperationLog(ResManager.loadKDString("更新共享情景", "ExchangeRatePlanSaveOp_1", SYSTEM_TYPE),
                String.format(ResManager.loadKDString("删除情景%s的多维库数据。", "ExchangeRatePlanSaveOp_4", SYSTEM_TYPE),
                        String.join(",", listToDelete)),
                ctx.getModelId(), "bcm_exchangerateplan_edit");
    }

    /**
     * Loads the source context's bcm_exchagerate rows once, then writes those same rows into each
     * added scenario's store through saveOlap4Rows. Model, year, period and entity are kept and
     * only the scenario is swapped.
     */
    private void handleAddScene(FixedItem ctx, List<String> listToAdd) {
        if (CollectionUtils.isEmpty(listToAdd)) {
            return;
        }
        String number = ctx.getModelNum();
        // The filter matches all five context keys, so only rates of the exact source slice are
        // copied.
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, ctx.getModelId());
        qfBuilder.add("scene", QCP.equals, ctx.getScenarioId());
        qfBuilder.add("fy", QCP.equals, ctx.getFyId());
        qfBuilder.add("period", QCP.equals, ctx.getPeriodId());
        qfBuilder.add("entity", QCP.equals, ctx.getEntityId());

        // Every field of the entity is loaded so that the copied rows carry all rate properties.
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet();
        Map<Object, DynamicObject> originRatesMap = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate", String.join(",", fields), qfBuilder.toArray());
        List<DynamicObject> rows = new ArrayList<>(originRatesMap.values());

        // 目标情景的ctx
        listToAdd.forEach(s -> {
            IDNumberTreeNode node = MemberReader.findScenaMemberByNum(number, s);
            SimpleItem scenario = SimpleItem.newOne(node.getId(), s);
            FixedItem tgtCtx = FixedItem.newOne(ctx.getModel(), scenario, ctx.getFy(), ctx.getPeriod(), ctx.getEntity());
            ExchangeRateShareSceneHelper.saveOlap4Rows(rows, false, tgtCtx);
        });
        OperationLogUtil.writeOperationLog(ResManager.loadKDString("更新共享情景", "ExchangeRatePlanSaveOp_1", SYSTEM_TYPE),
                String.format(ResManager.loadKDString("增加情景%s的多维库数据", "ExchangeRatePlanSaveOp_3", SYSTEM_TYPE),
                        String.join(",", listToAdd)),
                ctx.getModelId(), "bcm_exchangerateplan_edit");
    }


    /**
     * Replaces the scheme's scenario rows and then logs the change. On update, it also syncs store
     * data for scenarios that were added or removed.
     */
    private void saveScene(FixedItem ctx, Long rateSchemeId, DynamicObjectCollection newmulscene, Boolean isUpdate) {
        // The original scenarios are read before the delete at the next steps, because otherwise
        // the old list would be lost before the comparison.
        DynamicObjectCollection originScenes = ExchangeRateShareSceneHelper.getShareScenes(String.valueOf(rateSchemeId));
        QFBuilder qf = new QFBuilder("rateplan", QCP.equals, rateSchemeId);
        List<DynamicObject> scenes = new ArrayList<>(newmulscene.size());
        List<String> newNumbers = new ArrayList<>(newmulscene.size());
        // Each selected scenario becomes one bcm_rateplanscenes row, and its number is collected
        // for the log and the comparison.
        for (DynamicObject obj : newmulscene) {
            DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("bcm_rateplanscenes");
            temp.set("rateplan", rateSchemeId);
            temp.set("scene", obj.getLong("fbasedataid_id"));
            scenes.add(temp);
            newNumbers.add(obj.getDynamicObject("fbasedataid").getString("number"));
        }
        // Delete-then-save means an empty selection leaves the scheme with no scenario rows.
        DeleteServiceHelper.delete("bcm_rateplanscenes", qf.toArray());
        SaveServiceHelper.save(scenes.toArray(new DynamicObject[0]));
        if (isUpdate) {
            // Old scenario numbers come from the rows read before the delete, and are compared
            // with the newly selected numbers.
            List<String> oldNumbers = originScenes.stream().map(s -> s.getString("number")).collect(Collectors.toList());
            updateSceneHandle(ctx, oldNumbers, newNumbers);
        } else {
            OperationLogUtil.writeOperationLog(ResManager.loadKDString("新增共享情景", "ExchangeRatePlanSaveOp_0", SYSTEM_TYPE),
                    String.join(",", newNumbers),
                    ctx.getModelId(), "bcm_exchangerateplan_edit");
        }
    }

    /**
     * Returns the highest dseq among exchange-rate nodes of the given dimension, or 0 when there
     * are none. The query is sorted by dseq descending, so the first row holds the maximum.
     */
    private int getDseqByDim(Object dimensionId) {
        QFilter filter1 = new QFilter("dimension", QCP.equals, dimensionId);
        QFilter filter2 = new QFilter("isexchangerate", QCP.equals, Boolean.TRUE);
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "dseq",
                new QFilter[]{filter1, filter2}, "dseq desc");
        if (dcs.size() > 0) {
            return dcs.get(0).getInt("dseq");
        }
        return 0;
    }

}
