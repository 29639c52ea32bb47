/*
 * Answers questions about exchange-rate plans whose scenarios are shared, and builds triangle
 * (cross) rates through an intermediate currency. The lookup methods read the plan's share flag
 * from bcm_entitymembertree and its linked scenes from bcm_rateplanscenes, and cache each answer
 * in ThreadCache under a key built from the method's arguments. calcTriangleRate deletes the
 * context's earlier triangle rows, then lets doTriangleTran choose a route for each configured
 * source/target pair. insertTriangleRate saves the computed row and then pushes it to OLAP through
 * saveOlap4Rows, which builds the dimension coordinates and fans the row out per rate column and
 * per scene.
 */
package kd.fi.bcm.business.exchangeRate;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.ModelServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.graph.DGraph;
import kd.fi.bcm.common.graph.Edge;
import kd.fi.bcm.common.graph.ListDGraph;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 汇率方案共享场景
 */
public class ExchangeRateShareSceneHelper {
    private final static String SYSTEM_TYPE = "fi-bcm-business";

    /**
     * Preset rate columns written to OLAP; getAllrateColumns adds the model's own exchange-rate
     * accounts to this list before a sync.
     */
    private static String[] rateColumns4Olap = new String[]{"beginyear", "boyaveragerate", "boyuserdefinedrate", "periodend",
            "average", "userdefine"};

    /**
     * Full set of rate columns computed on a triangle row: the six base columns plus ten numbered
     * variants each of the begin-of-year and period user-defined rates, 26 names in all.
     */
    private static String[] rateColumns = new String[]{
            "beginyear", "boyaveragerate", "boyuserdefinedrate", "boyuserdefinedrate1",
            "boyuserdefinedrate2", "boyuserdefinedrate3", "boyuserdefinedrate4", "boyuserdefinedrate5",
            "boyuserdefinedrate6", "boyuserdefinedrate7", "boyuserdefinedrate8", "boyuserdefinedrate9",
            "boyuserdefinedrate10", "periodend", "average", "userdefine", "userdefinedrate1", "userdefinedrate2",
            "userdefinedrate3", "userdefinedrate4", "userdefinedrate5", "userdefinedrate6", "userdefinedrate7",
            "userdefinedrate8", "userdefinedrate9", "userdefinedrate10"};

    /**
     * 是否开启共享场景，返回true，方案下所有场景共享此方案
     *
     * @param entityId 汇率方案member id
     * @return true 开启
     */
    public static Boolean isOpenRateShare(String entityId) {
        // A plan id that parses to 0 short-circuits to false without querying, and that false
        // result is cached like any other.
        return ThreadCache.get("issharescene" + entityId, () -> {
            Long id = LongUtil.toLong(entityId);
            if (id == 0) {
                return Boolean.FALSE;
            }
            QFBuilder qf = new QFBuilder("id", "=", id);
            DynamicObject rateplan = QueryServiceHelper.queryOne("bcm_entitymembertree", "issharescene", qf.toArray());
            return rateplan.getBoolean("issharescene");
        });
    }

    /**
     * 获取共享场景的ID
     *
     * @param entityId 汇率方案member id
     * @return set集合
     */
    public static Set<Long> getRateShareSceneIds(String entityId) {
        // Unlike isOpenRateShare there is no zero-id guard here; the share flag is read first and
        // the scene links are loaded only when it is set.
        return ThreadCache.get("sharesceneids" + entityId, () -> {
            Set<Long> sceneIds = new HashSet<>(8);
            Long id = LongUtil.toLong(entityId);
            QFBuilder qf = new QFBuilder("id", "=", id);
            DynamicObject rateplan = QueryServiceHelper.queryOne("bcm_entitymembertree", "issharescene", qf.toArray());
            if (rateplan.getBoolean("issharescene")) {
                QFBuilder myqf = new QFBuilder("rateplan", "=", id);
                Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bcm_rateplanscenes", "id,rateplan,scene", myqf.toArray());
                return result.values().stream().map(s -> s.getLong("scene.id")).collect(Collectors.toSet());
            }
            // Sharing is off, so the empty set is returned and callers such as
            // getRateShareScenePeriodIds then filter on an empty id list.
            return sceneIds;
        });
    }

    /**
     * 获取共享场景的Number
     *
     * @param entityId 汇率方案member id
     * @return set集合
     */
    public static Set<String> getRateShareSceneNumbers(String entityId) {
        return ThreadCache.get("sharescenenumbers" + entityId, () -> {
            Set<String> sceneIds = new HashSet<>(8);
            Long id = LongUtil.toLong(entityId);
            QFBuilder qf = new QFBuilder("id", "=", id);
            DynamicObject rateplan = QueryServiceHelper.queryOne("bcm_entitymembertree", "issharescene", qf.toArray());
            if (rateplan.getBoolean("issharescene")) {
                QFBuilder myqf = new QFBuilder("rateplan", "=", id);
                Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bcm_rateplanscenes", "id,rateplan,scene", myqf.toArray());
                return result.values().stream().map(s -> s.getString("scene.number")).collect(Collectors.toSet());
            }
            return sceneIds;
        });
    }

    /**
     * 获取共享场景的all 期间的有效期间集合 map key是场景的id value是期间的id
     *
     * @param entityId 汇率方案的ID
     * @param yearNumber 年度编码
     * @return map
     */
    public static HashMap<Long, Set<Long>> getRateShareScenePeriodIds(String entityId, String yearNumber) {
        // Builds a scene id to period id map for every scene shared by the plan, keeping only
        // periods valid in the given year.
        return ThreadCache.get("rateperiods" + entityId + yearNumber, () -> {
            Set<Long> sceneIds = getRateShareSceneIds(entityId);
            HashMap<Long, Set<Long>> periodIds = new HashMap<>(8);
            QFilter filter = new QFilter("id", "in", sceneIds);
            DynamicObject[] dot = BusinessDataServiceHelper.load("bcm_scenemembertree", "sceneperiod", filter.toArray());
            Arrays.stream(dot).forEach(s -> {
                Long sceneId = s.getLong("id");
                DynamicObjectCollection sceneperiod = s.getDynamicObjectCollection("sceneperiod");
                Set<Long> periods = sceneperiod.stream().map(p -> (p.getDynamicObject("fbasedataid")).getLong(
                        "id")).collect(Collectors.toSet());
                // Only adjustment periods (isadjust = 1) are fetched here, so ordinary periods
                // never reach filterValidPeriods and always stay in the set.
                QFilter qflter = new QFilter("id", "in", periods).and("isadjust", "=", "1");
                DynamicObjectCollection adjusts = QueryServiceHelper.query("bcm_periodmembertree", "id,isadjust,useyear", new QFilter[]{qflter}, "dseq");
                Map<Long, String> adjmap = adjusts.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("useyear")));
                // Mutates the periods set in place before it is stored under the scene id.
                filterValidPeriods(yearNumber, periods, adjmap);
                periodIds.put(sceneId, periods);
            });
            return periodIds;
        });
    }

    /**
     * 获取场景的有效期间的ID
     *
     * @param sceneId    场景的id
     * @param yearNumber 模型的年
     * @return set集合
     */
    public static Set<Long> getScenePeriodIds(String sceneId, String yearNumber) {
        // Single-scene counterpart of getRateShareScenePeriodIds: loads the scene's period list
        // and applies the same adjustment-period filter.
        return ThreadCache.get("rateperiods" + sceneId + yearNumber, () -> {
            QFilter filter = new QFilter("id", "=", LongUtil.toLong(sceneId));
            DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", filter.toArray());
            DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
            // 过滤已经调整的日期
            Set<Long> periods = sceneperiod.stream().map(p -> (p.getDynamicObject("fbasedataid")).getLong(
                    "id")).collect(Collectors.toSet());
            QFilter qflter = new QFilter("id", "in", periods).and("isadjust", "=", "1");
            DynamicObjectCollection adjusts = QueryServiceHelper.query("bcm_periodmembertree", "id,isadjust,useyear", new QFilter[]{qflter}, "dseq");
            Map<Long, String> adjmap = adjusts.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("useyear")));
            filterValidPeriods(yearNumber, periods, adjmap);
            return periods;
        });
    }

    // 过滤已经调整的日期
    private static void filterValidPeriods(String fynumber, Set<Long> ps, Map<Long, String> adjmap) {
        // Removes from ps every adjustment period whose useyear text does not contain fynumber.
        // For example, with fynumber "Y1" and adjmap {5: "Y2", 6: "Y1,Y2"}, period 5 is removed
        // and period 6 stays.
        Set<Long> noPeriod = new HashSet<>(ps.size());
        adjmap.forEach((k, v) -> {
            // A substring test, not an exact match, so a useyear value listing several years keeps
            // the period if any of them contains the number.
            if (!v.contains(fynumber)) {
                noPeriod.add(k);
            }
        });
        ps.removeAll(noPeriod);
    }

    /**
     * 获取共享场景中包含该期间的场景编码
     *
     * @param entityId 汇率方案的id
     * @param periodId 期间的id
     * @return set集合
     */
    public static Set<String> getRateShareVaildPeriodSceneNumber(String entityId, String periodId) {
        // Returns the numbers of the plan's shared scenes whose period list includes periodId;
        // unlike the period-id methods, no year filter is applied.
        return ThreadCache.get("sharesceneperiods" + entityId + periodId, () -> {
            Set<Long> sceneIds = getRateShareSceneIds(entityId);
            Set<String> validsceneNumbers = new HashSet<>(8);
            Long id = LongUtil.toLong(entityId);
            QFBuilder qf = new QFBuilder("id", "=", id);
            DynamicObject rateplan = QueryServiceHelper.queryOne("bcm_entitymembertree", "issharescene,model.number",
                    qf.toArray());
            // The plan's model number is needed only to resolve scene ids to numbers through
            // MemberReader.
            String modelnumber = rateplan.getString("model.number");
            QFilter filter = new QFilter("id", "in", sceneIds);
            DynamicObject[] dot = BusinessDataServiceHelper.load("bcm_scenemembertree", "sceneperiod", filter.toArray());
            List<Long> sceneids = Arrays.stream(dot).filter(s -> {
                DynamicObjectCollection sceneperiod = s.getDynamicObjectCollection("sceneperiod");
                // Period ids are compared as strings, so periodId must be the plain decimal form
                // of the id.
                return sceneperiod.stream().anyMatch(p -> Objects.equals(periodId, p.getDynamicObject("fbasedataid").getString("id")));
            }).map(s -> s.getLong("id")).collect(Collectors.toList());
            sceneids.forEach(s -> {
                IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelnumber, s);
                validsceneNumbers.add(sceneNode.getNumber());
            });
            return validsceneNumbers;
        });
    }

    /**
     * 场景是否在方案共享场景内
     *
     * @param entityId 汇率方案member id
     * @param sceneId  场景 id
     * @return true 在共享场景内
     */
    public static Boolean isInRateShare(String entityId, String sceneId) {
        // Three outcomes: plan id 0 gives false, a plan with sharing off gives false, and
        // otherwise the result is whether a plan-scene link row exists.
        return ThreadCache.get("rateinsharescene" + entityId + "_" + sceneId, () -> {
            Long id = LongUtil.toLong(entityId);
            if (id == 0) {
                return Boolean.FALSE;
            }
            QFBuilder qf = new QFBuilder("id", "=", id);
            DynamicObject rateplan = QueryServiceHelper.queryOne("bcm_entitymembertree", "issharescene", qf.toArray());
            Boolean issharescene = rateplan.getBoolean("issharescene");
            if (issharescene) {
                QFBuilder myqf = new QFBuilder("rateplan", "=", id);
                myqf.add(new QFilter("scene", "=", LongUtil.toLong(sceneId)));
                return QueryServiceHelper.exists("bcm_rateplanscenes", myqf.toArray());
            }
            return Boolean.FALSE;
        });
    }

    /**
     * 获取场景在方案共享场景内的ID，用于区分共享场景id还是具体场景id
     *
     * @param entityIds   多个汇率方案member id
     * @param sceneNumber 场景 number
     * @return 共享场景中包含该场景的汇率方案id集合
     */
    public static Set<Long> getRateShareIds(Collection<Long> entityIds, String sceneNumber) {
        // The cache key joins the ids in the collection's iteration order, so the same ids in
        // another order are cached separately.
        String ids = entityIds.stream().map(Object::toString).collect(Collectors.joining(","));
        return (Set<Long>) ThreadCache.get("rateinsharescenes" + ids + sceneNumber, () -> {
            // Returns the subset of entityIds that have sharing on and include sceneNumber among
            // their shared scenes. For example, with plans 1, 2 and 3, where 1 shares scenes A and
            // B and 2 shares C, asking for "A" returns {1}.
            QFBuilder qf = new QFBuilder("id", "in", entityIds);
            // 共享场景
            qf.and("issharescene", "=", true);
            DynamicObjectCollection rateplans = QueryServiceHelper.query("bcm_entitymembertree", "id,issharescene",
                    qf.toArray());
            // No plan in the list has sharing on, so nothing can match and an empty set is
            // returned before the scene query.
            if (rateplans == null || rateplans.size() == 0) {
                return Sets.newHashSet();
            }
            // set 共享方案的id
            Set<Long> shareIds = rateplans.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
            QFBuilder sqf = new QFBuilder("rateplan", "in", shareIds);
            DynamicObjectCollection result = QueryServiceHelper.query("bcm_rateplanscenes", "id,rateplan,scene.number",
                    sqf.toArray());
            ArrayListMultimap<Long, String> map = ArrayListMultimap.create();
            // Groups the linked scene numbers by plan id, since one plan can share several scenes.
            result.stream().forEach(s -> map.put(s.getLong("rateplan"), s.getString("scene.number")));
            // Keeps a plan only when its grouped scene list contains sceneNumber. A plan with
            // sharing on but no scene rows has an empty list and is dropped.
            shareIds.removeIf(s -> {
                List<String> scene = map.get(s);
                if (scene != null && scene.contains(sceneNumber)) {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            });
            return shareIds;
        });
    }

    /**
     * 获取共享场景实体
     *
     * @param rateSchemeId 汇率方案id
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection getShareScenes(String rateSchemeId) {
        // Loads the full plan object by id, and only if sharing is on returns the scene objects of
        // its links; otherwise an empty collection.
        return ThreadCache.get("ratesharesceneobjs" + rateSchemeId, () -> {
            Long id = LongUtil.toLong(rateSchemeId);
            DynamicObject rateplan = BusinessDataServiceHelper.loadSingle(id, "bcm_entitymembertree");
            Boolean issharescene = rateplan.getBoolean("issharescene");
            if (issharescene) {
                QFBuilder qf = new QFBuilder("rateplan", "=", id);
                Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bcm_rateplanscenes", "id,rateplan,scene", qf.toArray());
                return result.values().stream().map(s -> s.getDynamicObject("scene")).collect(Collectors.toCollection(DynamicObjectCollection::new));
            }
            return new DynamicObjectCollection();
        });
    }

    ///////////////同步olap开始/////////////////////////

    /**
     * 汇率同步olap，支持共享场景
     *
     * @param rows  汇率数据
     * @param isDelete  是否删除
     * @param ctx       上下文
     */
    public static void saveOlap4Rows(List<DynamicObject> rows, boolean isDelete, FixedItem ctx) {
        // Null or empty input does nothing. Otherwise builds one (dimension number, member number)
        // pair per dimension the model uses, pinning every non-key dimension to a fixed default
        // member, then writes the rows once per rate column.
        if (rows == null || rows.size() == 0) { return; }
        String modelNumber = ctx.getModelNum();
        List<Pair<String, String>> pairs = new ArrayList<>();
        // Scenario, year, period and entity come from the context; the scenario pair is taken out
        // again further down.
        Pair<String, String> scenePair = Pair.onePair(DimTypesEnum.SCENARIO.getNumber(), ctx.getScenarioNum());
        Pair<String, String> fyPair = Pair.onePair(DimTypesEnum.YEAR.getNumber(), ctx.getFyNum());
        Pair<String, String> periodPair = Pair.onePair(DimTypesEnum.PERIOD.getNumber(), ctx.getPeriodNum());
        Pair<String, String> entityPair = Pair.onePair(DimTypesEnum.ENTITY.getNumber(), ctx.getEntityNum());
        Pair<String, String> interCompany = Pair.onePair(DimTypesEnum.INTERCOMPANY.getNumber(), PresetConstant.INTERNALCOMPANY_MEMS.get(2));
        pairs.add(scenePair);
        pairs.add(fyPair);
        pairs.add(periodPair);
        pairs.add(entityPair);
        // Audit-trail and change-type pairs are added only when the model has those dimensions, so
        // the coordinate never names a dimension the cube lacks.
        boolean atDim = MemberReader.isExistDimension(modelNumber, PresetConstant.AUDITTRIAL_DIM);
        if (atDim) {
            Pair<String, String> at = Pair.onePair(DimTypesEnum.AUDITTRIAL.getNumber(), "ATNone");
            pairs.add(at);
        }
        boolean ctDim = MemberReader.isExistDimension(modelNumber, PresetConstant.CHANGETYPE_DIM);
        if (ctDim) {
            Pair<String, String> ct = Pair.onePair(DimTypesEnum.CHANGETYPE.getNumber(), PresetConstant.CHANGETYPE_MEMS.get(1));
            pairs.add(ct);
        }
        pairs.add(interCompany);
        QFilter modelFilter = new QFilter("id", "=", ctx.getModelId());
        DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_model", "isspptmultrule, isspptdatasort, defineddim", new QFilter[]{modelFilter});
        // The model flags decide whether the multi-GAAP and data-sort dimensions take part; each
        // gets its fixed member when enabled.
        if (modelDyn.getBoolean("isspptmultrule")) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.MULTIGAAP.getNumber(), PresetConstant.RULE_MEMS.get(1));
            pairs.add(rule);
        }
        if (modelDyn.getBoolean("isspptdatasort")) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.DATASORT.getNumber(), "Actual");
            pairs.add(rule);
        }
        if (DimensionServiceHelper.existsMyCompanyDim(ctx.getModelId())) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.MYCOMPANY.getNumber(), "MCNone");
            pairs.add(rule);
        }
        //RPT UNRPT PUB 可能有项目公司辅助账簿等
        ApplicationTypeEnum app = ModelServiceHelper.getModelApp(ctx.getModelId());
        // For these application types the defineddim text is checked for the digits 1, 2 and 3,
        // which switch on the project, business-partner and multi-book dimensions. For example,
        // "13" adds the project and multi-book pairs with their shortnumber + "None" members.
        if (app == ApplicationTypeEnum.RPT || app == ApplicationTypeEnum.UNRPT || app == ApplicationTypeEnum.PUB) {
            String defineddim = modelDyn.getString("defineddim");
            if (defineddim.contains("1")) {
                pairs.add(Pair.onePair(SysDimensionEnum.Project.getNumber(), SysDimensionEnum.Project.getShortnumber() + "None"));
            }
            if (defineddim.contains("2")) {
                pairs.add(Pair.onePair(SysDimensionEnum.BusinessPartner.getNumber(), SysDimensionEnum.BusinessPartner.getShortnumber() + "None"));
            }
            if (defineddim.contains("3")) {
                pairs.add(Pair.onePair(SysDimensionEnum.MultiBook.getNumber(), SysDimensionEnum.MultiBook.getShortnumber() + "None"));
            }
        }
        // 自定义维度处理
        List<DynamicObject> userDefines = QueryDimensionServiceHelper.getUserDefineDim(ctx.getModelId());
        // Each user-defined dimension is mapped to its level-2 system member whose number ends in
        // "None", found in one query for all dimensions.
        Set<Long> dimIDs = new HashSet<>();
        userDefines.forEach(u -> dimIDs.add(u.getLong("id")));
        QFilter dimFilter = new QFilter("dimension", "in", dimIDs);
        QFilter modelFilter4Define = new QFilter("model", "=", ctx.getModelId());
        QFilter levelFilter = new QFilter("level", "=", 2);
        QFilter isSysFilter = new QFilter("ISSYSMEMBER", "=", 1);
        QFilter numberFilter = new QFilter("number", "like", "%None");
        DynamicObjectCollection dimMembers = QueryServiceHelper.query("bcm_userdefinedmembertree", "dimension,number", new QFilter[]{modelFilter4Define, dimFilter, numberFilter, levelFilter, isSysFilter});
        Map<Long, String> dimMap = new HashMap<>();
        for (DynamicObject member : dimMembers) {
            Long dimID = member.getLong("dimension");
            String number = member.getString("number");
            // If one dimension had several matching members, the last row read would win.
            dimMap.put(dimID, number);
        }
        userDefines.forEach(u -> {
            Long dimID = u.getLong("id");
            String dimNumber = u.getString("number");
            Pair<String, String> userDefineP = Pair.onePair(dimNumber, dimMap.get(dimID));
            pairs.add(userDefineP);
        });
        // Computed once and reused for every write in the loop below.
        List<String> allRateColumnsOlap = getAllrateColumns(ctx.getModelId(), rateColumns4Olap);
        Optional<Pair<String, String>> entity = pairs.stream().filter(s -> DimTypesEnum.ENTITY.getNumber().equals(s.p1)).findFirst();
        Optional<Pair<String, String>> scene = pairs.stream().filter(s -> DimTypesEnum.SCENARIO.getNumber().equals(s.p1)).findFirst();
        Optional<Pair<String, String>> period = pairs.stream().filter(s -> DimTypesEnum.PERIOD.getNumber().equals(s.p1)).findFirst();
        Set<String> sceneNumbers = new HashSet<>(8);
        // Each of these pairs was added unconditionally above, so the lookups find them; entity
        // and period are resolved to member ids for the shared-scene lookup.
        if (entity.isPresent() && scene.isPresent() && period.isPresent()) {
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNumber, entity.get().p2);
            IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, period.get().p2);
            Boolean isShareScene = Boolean.FALSE;
            // Scenario id 0 means the row belongs to a shared plan: the rows go to every shared
            // scene that contains the period. The entity member's id is passed as the plan id.
            if (ctx.getScenarioId() == 0L) {
                pairs.remove(scene.get());
                isShareScene = Boolean.TRUE;
                sceneNumbers.addAll(getRateShareVaildPeriodSceneNumber(entityNode.getId().toString(), periodNode.getId().toString()));
            } else {
                // With a concrete scenario only that scene is written; either way the scenario
                // pair is removed so that the scene numbers are passed separately.
                sceneNumbers.add(scene.get().p2);
                pairs.remove(scene.get());
            }
            // One save call per rate column, for example beginyear, then periodend, then any
            // model-specific column.
            for (String property : allRateColumnsOlap) {
                ExchageRateServiceHelper.saveExchangeRate4Rows(pairs, rows, property, modelNumber, isDelete, sceneNumbers, isShareScene);
            }
        }
    }

    /**
     * 获取所有汇率列编码集合
     *
     * @param modelId     模型id
     * @param rateColumns 预置汇率列
     * @return 去重后的汇率列
     */
    public static List<String> getAllrateColumns(Long modelId, String[] rateColumns) {
        // Starts from the preset columns (none when null) and appends each exchange-rate account
        // number mapped through getRealRateNumber and lower-cased.
        DynamicObjectCollection defineDyc = getAllRateAccount(modelId);
        List<String> allRateColumns = new ArrayList<>(Arrays.asList(rateColumns == null ? new String[0] : rateColumns));
        if (defineDyc != null && defineDyc.size() > 0) {
            allRateColumns.addAll(defineDyc.stream().map(item -> getRealRateNumber(item.getString("number")).toLowerCase(Locale.ENGLISH)).collect(Collectors.toList()));
        }
        // distinct keeps the first occurrence in order. For example, presets [beginyear,
        // periodend] plus accounts ClosingRate and MyRate give [beginyear, periodend, myrate].
        return allRateColumns.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 获取科目对应的rateCode
     * 如ClosingRate --> periodend
     *
     * @param rateNumber 汇率科目编码
     * @return 汇率列编码
     */
    public static String getRealRateNumber(String rateNumber) {
        // The switch tests the original spelling, so only exact-case system numbers are renamed.
        // "closingrate" stays "closingrate", while "ClosingRate" becomes "periodend"; any other
        // number comes back lower-cased.
        String result = rateNumber.toLowerCase(Locale.ENGLISH);
        switch (rateNumber) {
            case "ClosingRate":
                result = "periodend";
                break;
            case "AverageRate":
                result = "average";
                break;
            case "UserdefinedRate":
                result = "userdefine";
                break;
            case "BOYRate":
                result = "beginyear";
                break;
            case "BOYAverageRate":
                result = "boyaveragerate";
                break;
            case "BOYUserdefinedRate":
                result = "boyuserdefinedrate";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 获取所有匹配汇率户
     *
     * @param modelId 模型id
     */
    public static DynamicObjectCollection getAllRateAccount(Long modelId) {
        // Model id 0 returns an empty collection without a query. Otherwise returns accounts under
        // ExchangeRate whose type is the exchange-rate type, system members included.
        if (modelId == 0) { return new DynamicObjectCollection(); }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("parent.number", "=", "ExchangeRate");
        filter.and("accounttype", "=", AccountTypeEnum.EXCHANGERATE.index);
        return QueryServiceHelper.query("bcm_accountmembertree", "id,name,number", filter.toArray());
    }

    /**
     * 获取所有匹配自定义汇率科目
     *
     * @param modelId 模型id
     */
    public static DynamicObjectCollection getUserDefinedRateAccount(Long modelId) {
        // Same parent filter as getAllRateAccount, but keeps only non-system members and does not
        // filter on account type.
        if (modelId == 0) { return new DynamicObjectCollection(); }
        QFilter filter1 = new QFilter("model", "=", modelId);
        QFilter pnumf = new QFilter("parent.number", "=", "ExchangeRate");
        QFilter isSysFilter = new QFilter("issysmember", "=", 0);
        return QueryServiceHelper.query("bcm_accountmembertree", "id,name,number", new QFilter[]{filter1, pnumf, isSysFilter});
    }

    ///////////////同步olap结束/////////////////////////
    /**
     * 根据三角汇率公式计算
     */
    public static ResultBox calcTriangleRate(FixedItem fixedItem) {
        // Errors from each pair collect in the returned box; a model with no triangle settings
        // returns an empty box and deletes nothing.
        ResultBox result = ResultBox.of();
        QFilter filter = new QFilter("model", "=", fixedItem.getModelId());
        DynamicObject[] triangleBaseInfos = BusinessDataServiceHelper.load("bcm_trianglebaseinfo", "source,target", filter.toArray(), "sort");
        if (triangleBaseInfos == null || triangleBaseInfos.length == 0) {
            return result;
        } else {
            // 先删除已添加三角汇率
            QFBuilder qfBuilder = new QFBuilder("model", "=", fixedItem.getModelId());
            // The delete covers exactly one model, scene, year, period and entity, so triangle
            // rows of other contexts stay untouched.
            qfBuilder.add("scene", "=", fixedItem.getScenarioId());
            qfBuilder.add("fy", "=", fixedItem.getFyId());
            qfBuilder.add("period", "=", fixedItem.getPeriodId());
            qfBuilder.add("entity", "=", fixedItem.getEntityId());
            // A non-blank triangle text marks rows generated here; rows entered directly keep
            // their blank triangle value and survive the delete.
            qfBuilder.add("triangle", "!=", " ");
            DeleteServiceHelper.delete("bcm_exchagerate", qfBuilder.toArray());
            // Pairs are processed in their sort order, each saving before the next one queries, so
            // a later pair's lookups can find rows saved for an earlier one.
            for (DynamicObject triangleBaseInfo : triangleBaseInfos) {
                doTriangleTran(fixedItem, triangleBaseInfo, result);
            }
            return result;
        }
    }

    /**
     * 三角汇率转换
     */
    private static void doTriangleTran(FixedItem fixedItem, DynamicObject triangleBaseInfo, ResultBox result) {
        // The source member's lockcurr decides the route: with a lock currency the rate always
        // goes through it; without one a route is searched through the rate graph.
        Long sourceid = triangleBaseInfo.getLong("source_id");
        DynamicObject sourceProcess = BusinessDataServiceHelper.loadSingle(sourceid, "bcm_processmembertree", "id,lockcurr");
        String sourcenumber = triangleBaseInfo.getString("source.number");
        String targetnumber = triangleBaseInfo.getString("target.number");
        Map<String, String> filedsMap = Maps.newHashMap();
        filedsMap.put("source", sourcenumber);
        filedsMap.put("target", targetnumber);
        // Existing direct rate rows from source to target in this context, used to decide between
        // overwrite, update and refusal.
        List<DynamicObject> defineRate = getSourceRate(filedsMap, fixedItem);
        //有锁定币，判断依据：有无定义默认锁定币
        if (sourceProcess.getDynamicObject("lockcurr") != null) {
            String lockcurrNumber = sourceProcess.getString("lockcurr.number");
            filedsMap.clear();
            filedsMap.put("source", sourcenumber);
            filedsMap.put("target", lockcurrNumber);
            List<DynamicObject> lockRate1 = getSourceRate(filedsMap, fixedItem);
            filedsMap.clear();
            filedsMap.put("source", lockcurrNumber);
            filedsMap.put("target", targetnumber);
            List<DynamicObject> lockRate2 = getSourceRate(filedsMap, fixedItem);
            // Both locked legs, source to lock currency and lock currency to target, must exist;
            // otherwise an error is recorded and the pair is skipped.
            if (lockRate1 == null || lockRate2 == null || lockRate1.size() == 0 || lockRate2.size() == 0) {
                result.addError(String.format(ResManager.loadKDString("%1$s 已锁定 %2$s 不存在 %3$s 到 %4$s 锁定方向的三角汇率", "ExchangeRateMaintainPlugin_28", "fi-bcm-business", new Object[0]), sourcenumber, lockcurrNumber, sourcenumber, targetnumber));
                return;
            }
            // 已存在三角汇率时记录其id，用于更新
            Long originId = 0L;
            // Only an existing row that carries triangle text is updated in place; a direct,
            // non-triangle row is not reused by id.
            if (defineRate != null && defineRate.size() > 0 && !StringUtils.isEmpty(defineRate.get(0).getString("triangle"))) {
                originId = defineRate.get(0).getLong("id");
            }
            // lock=true marks this as a lock-currency computation for insertTriangleRate.
            insertTriangleRate(fixedItem, lockRate1.get(0), lockRate2.get(0), sourcenumber, targetnumber, true, originId);
        } else {
            //无锁定币,判断依据：无定义直接生成；有定义，如果非三角汇率，界面提示不覆盖。三角汇率直接覆盖
            if (defineRate != null && defineRate.size() > 0 && StringUtils.isEmpty(defineRate.get(0).getString("triangle"))) {
                // A directly entered rate for this pair wins: it is reported and left as is, never
                // overwritten.
                result.addError(String.format(ResManager.loadKDString("%1$s到%2$s已经存在汇率，非锁定不覆盖", "ExchangeRateMaintainPlugin_29", "fi-bcm-business", new Object[0]), sourcenumber, targetnumber));
                return;
            } else {
                // Gathers every rate leaving the source and every rate reaching the target, each
                // as one list, to build the route graph.
                HashMap<String, String> source = new HashMap<>(1);
                source.put("source", sourcenumber);
                HashMap<String, String> target = new HashMap<>(1);
                target.put("target", targetnumber);
                // An empty or null candidate list means no route exists, and the pair is skipped
                // without an error.
                List<String> mediumnumbers = getMediumNum(getSourceRate(source, fixedItem), getSourceRate(target, fixedItem), sourcenumber, targetnumber);
                if (mediumnumbers == null || mediumnumbers.isEmpty()) {
                    return;
                }
                // A single intermediate currency is used directly; both of its legs must still
                // exist as rows.
                if (mediumnumbers.size() == 1) {
                    String mediumnum = mediumnumbers.get(0);
                    filedsMap = Maps.newHashMap();
                    filedsMap.put("source", sourcenumber);
                    filedsMap.put("target", mediumnum);
                    List<DynamicObject> rate1 = getSourceRate(filedsMap, fixedItem);
                    filedsMap.clear();
                    filedsMap.put("source", mediumnum);
                    filedsMap.put("target", targetnumber);
                    List<DynamicObject> rate2 = getSourceRate(filedsMap, fixedItem);
                    if (rate1.size() == 0 || rate2.size() == 0) {
                        return;
                    }
                    insertTriangleRate(fixedItem, rate1.get(0), rate2.get(0), sourcenumber, targetnumber, false, 0L);
                } else {
                    // Several candidates: the intermediate is the one under TCF with the smallest
                    // positive priority, found by a load sorted by priority and limited to one
                    // row.
                    QFilter modelFilter = new QFilter("model", "=", fixedItem.getModelId());
                    QFilter sourceFilter = new QFilter("parent.number", "=", "TCF");
                    QFilter numberFilter = new QFilter("number", "in", mediumnumbers);
                    QFilter priorityFilter = new QFilter("priority", ">", 0);
                    QFilter currencyFilter = modelFilter.and(sourceFilter).and(numberFilter).and(priorityFilter);
                    DynamicObject[] currencys = BusinessDataServiceHelper.load("bcm_processmembertree", "id,name,number,priority", new QFilter[]{currencyFilter}, "priority asc", 1);
                    if (currencys == null || currencys.length == 0) {
                        // No candidate has a positive priority, so the choice is ambiguous and an
                        // error is recorded instead of a guess.
                        result.addError(ResManager.loadKDString("存在多个中间币汇率，但没有指定优先级", "ExchangeRateMaintainPlugin_30", "fi-bcm-business", new Object[0]));
                        return;
                    }
                    String mediumnum = currencys[0].getString("number");
                    filedsMap = Maps.newHashMap();
                    filedsMap.put("source", sourcenumber);
                    filedsMap.put("target", mediumnum);
                    List<DynamicObject> rate1 = getSourceRate(filedsMap, fixedItem);
                    filedsMap.clear();
                    filedsMap.put("source", mediumnum);
                    filedsMap.put("target", targetnumber);
                    List<DynamicObject> rate2 = getSourceRate(filedsMap, fixedItem);
                    if (rate1 == null || rate2 == null || rate1.size() == 0 || rate2.size() == 0) {
                        return;
                    }
                    insertTriangleRate(fixedItem, rate1.get(0), rate2.get(0), sourcenumber, targetnumber, false, 0L);
                }
            }
        }

    }

    /**
     * 计算三角汇率写入汇率表
     *
     * @param fixedItem    上下文
     * @param rate         源币种 -> 中间币
     * @param rate2        中间币 -> 目标币
     * @param sourcenumber 源币种编码 源币种到目标币是通过中间币进行汇率计算
     * @param targetnumber 目标币种编码 源币种到目标币是通过中间币进行汇率计算
     * @param lock         是否锁定币计算：是，不允许recourse
     * @param originId     已存在三角汇率的id
     */
    private static void insertTriangleRate(FixedItem fixedItem, DynamicObject rate, DynamicObject rate2, String sourcenumber, String targetnumber, boolean lock, Long originId) {
        // 获取反转的数据
        DynamicObject rateRevert = getReversionRow(fixedItem, rate);
        // Each leg's reverse-direction row (target to source), or null when none exists; used
        // below when a leg has a non-zero fromid.
        DynamicObject rateRevert2 = getReversionRow(fixedItem, rate2);
        // The result keeps the larger of the two legs' precisions. For example, legs with
        // precision 4 and 6 give 6.
        int precision = Math.max(rate.getInt("precision"), rate2.getInt("precision"));
        CloneUtils clone = new CloneUtils(true, true);

        // The new row starts as a copy of the first leg so that the context fields carry over,
        // then gets a fresh global id and its own source and target.
        DynamicObject rowObj = (DynamicObject) clone.clone(rate);
        rowObj.set("id", GlobalIdUtil.genGlobalLongId());
        // Source is resolved from bcm_processmembertree but target from bcm_currencymembertree,
        // both by number within the model.
        rowObj.set("source", BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,number", new QFilter[]{new QFilter("model", "=", fixedItem.getModelId()), new QFilter("number", "=", sourcenumber)}));
        rowObj.set("target", BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number", new QFilter[]{new QFilter("model", "=", fixedItem.getModelId()), new QFilter("number", "=", targetnumber)}));

        // Every preset and model-specific column is computed on the new row.
        List<String> allRateColumns = getAllrateColumns(fixedItem.getModelId(), rateColumns);
        for (String property : allRateColumns) {
            if (rate.getLong("fromid") != 0 && rateRevert != null && rate2.getLong("fromid") != 0 && rateRevert2 != null) {
                // Both legs have a non-zero fromid and both reverse rows exist: the value is 1 /
                // (rev1 × rev2). For example, reverse values 2 and 4 at precision 4 give 0.1250.
                // If either reverse value is zero the column is set to 0.
                rowObj.set(property, rateRevert.getBigDecimal(property).compareTo(BigDecimal.ZERO) != 0 && rateRevert2.getBigDecimal(property).compareTo(BigDecimal.ZERO) != 0 ? BigDecimal.ONE.divide(rateRevert.getBigDecimal(property).multiply(rateRevert2.getBigDecimal(property)), precision, RoundingMode.HALF_UP) : BigDecimal.ZERO);
            } else if (rate.getLong("fromid") == 0 && rate2.getLong("fromid") != 0 && rateRevert2 != null) {
                // Only the second leg has a non-zero fromid: rate1 / rev2. For example, 6 / 3
                // gives 2.0000 at precision 4, and a zero rev2 gives 0.
                rowObj.set(property, rateRevert2.getBigDecimal(property).compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : rate.getBigDecimal(property).divide(rateRevert2.getBigDecimal(property), precision, RoundingMode.HALF_UP));
            } else if (rate2.getLong("fromid") == 0 && rate.getLong("fromid") != 0 && rateRevert != null) {
                // Mirror case: rate2 / rev1, with 0 when rev1 is zero.
                rowObj.set(property, rateRevert.getBigDecimal(property).compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : rate2.getBigDecimal(property).divide(rateRevert.getBigDecimal(property), precision, RoundingMode.HALF_UP));
            } else {
                // Default, also used when a non-zero fromid leg lacks a reverse row: the plain
                // product of the two legs, rounded half-up. For example, 0.5 × 3 gives 1.5000 at
                // precision 4.
                rowObj.set(property, rate.getBigDecimal(property).multiply(rate2.getBigDecimal(property)).setScale(precision, RoundingMode.HALF_UP));
            }
        }
        rowObj.set("precision", precision);
        rowObj.set("mutual", false);
        // Records the route as "source -> intermediate -> target" from the legs' own numbers;
        // calcTriangleRate later finds generated rows through this non-blank text.
        rowObj.set("triangle", rate.getDynamicObject("source").getString("number") + " -> " + rate.getDynamicObject("target").getString("number") + " -> " + rate2.getDynamicObject("target").getString("number"));
        if (lock && rowObj.getBoolean("mutual")) {
            rowObj.set("mutual", false);
        }
        // 已存在三角汇率则更新，否则新增
        if (LongUtil.isvalidLong(originId)) {
            // An existing triangle row keeps its id and is updated; otherwise the row is saved as
            // new. In both cases the row is then synced to OLAP as a non-delete write for this
            // context.
            rowObj.set("id", originId);
            SaveServiceHelper.update(new DynamicObject[] {rowObj});
        } else {
            SaveServiceHelper.save(new DynamicObject[] {rowObj});
        }
        // 汇率同步olap
        saveOlap4Rows(Collections.singletonList(rowObj), false, fixedItem);
    }

    /**
     * 返回中间币的CODE集合
     *
     * @param sourceDynamics 源币种-->中间币
     * @param targetDynamics 中间币-->目录币种
     * @param srcCurrencyNum 源币种编码
     * @param cvtCurrencyNum 目标币种编码
     */
    private static List<String> getMediumNum(List<DynamicObject> sourceDynamics, List<DynamicObject> targetDynamics, String srcCurrencyNum, String cvtCurrencyNum) {
        // The graph nodes are the currency numbers at both ends of every rate in the two lists,
        // for example source S, intermediates M1 and M2, and target T.
        Set<String> nodeSet = new HashSet<>(10);
        sourceDynamics.forEach(dy -> {
            nodeSet.add(((DynamicObject) dy.get("source")).getString("number"));
            nodeSet.add(((DynamicObject) dy.get("target")).getString("number"));
        });
        targetDynamics.forEach(dy -> {
            nodeSet.add(((DynamicObject) dy.get("source")).getString("number"));
            nodeSet.add(((DynamicObject) dy.get("target")).getString("number"));
        });
        // 建图
        ListDGraph graph = new ListDGraph();
        for (String number : nodeSet) {
            ((DGraph) graph).add(number);
        }
        // Each rate adds a directed edge from its source number to its target number, so the edges
        // S->M1, S->M2, M1->T and M2->T can link S to T.
        sourceDynamics.forEach(dy -> graph.add(new Edge(((DynamicObject) dy.get("source")).getString("number"), ((DynamicObject) dy.get("target")).getString("number"))));
        targetDynamics.forEach(dy -> graph.add(new Edge(((DynamicObject) dy.get("source")).getString("number"), ((DynamicObject) dy.get("target")).getString("number"))));
        // The graph's visit result from source to target is returned unchanged as the candidate
        // intermediate list that doTriangleTran inspects.
        return ((DGraph) graph).visit(srcCurrencyNum, cvtCurrencyNum);
    }

    // 按上下文及指定字段查询源币种、目标币种均存在的汇率
    private static List<DynamicObject> getSourceRate(Map<String, String> field2value, FixedItem fixedItem) {
        // Looks up rate rows in the context's model, scene, year, period and entity, plus one
        // equality test on the member number for each map entry. An empty map matches every rate
        // in the context.
        List<DynamicObject> result = new ArrayList<>(10);
        QFBuilder qfBuilder = new QFBuilder("model", "=", fixedItem.getModelId());
        qfBuilder.add("scene", "=", fixedItem.getScenarioId());
        qfBuilder.add("fy", "=", fixedItem.getFyId());
        qfBuilder.add("period", "=", fixedItem.getPeriodId());
        qfBuilder.add("entity", "=", fixedItem.getEntityId());
        field2value.forEach((k, v) -> qfBuilder.add(k + ".number", "=", v));
        // Every field of bcm_exchagerate is loaded, so a row cloned from the result carries all
        // its columns.
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet();
        DynamicObject[] rates = BusinessDataServiceHelper.load("bcm_exchagerate", String.join(",", fields), qfBuilder.toArray());
        // Rows whose source or target reference is missing are dropped, so callers can read both
        // references' numbers without a null check.
        for (DynamicObject temprate : rates) {
            if (temprate.getDynamicObject("source") != null && temprate.getDynamicObject("target") != null) {
                result.add(temprate);
            }
        }
        return result;
    }

    /**
     * 源币种到中间币取反
     *
     * @param fixedItem 上下文
     * @param rate      汇率行
     * @return 反向汇率行，不存在时返回null
     */
    private static DynamicObject getReversionRow(FixedItem fixedItem, DynamicObject rate) {
        // Swaps the row's source and target numbers to search for the opposite-direction rate in
        // the same context.
        Map<String, String> filedsMap = Maps.newHashMap();
        filedsMap.put("source", rate.getDynamicObject("target").getString("number"));
        filedsMap.put("target", rate.getDynamicObject("source").getString("number"));
        List<DynamicObject> defineRate = getSourceRate(filedsMap, fixedItem);
        // No reverse row means the caller's fromid branches are skipped and the plain product is
        // used.
        if (defineRate.size() == 0) {
            return null;
        }
        return defineRate.get(0);
    }


}
