/*
 * Starts scheduled data-collection jobs for the selected integration scheme rows.
 * onPreparePropertys loads the model, scheme, organisation, property and range fields that later
 * steps read. beforeExecuteOperationTransaction groups rows by model and scheme. For each
 * configured scenario, and each fiscal year and period whose effective window contains the current
 * date, it builds a scheme-by-organisation table with geneSchemeEntity, trims it with
 * filterByScene and submits one IntegrateEntity to IntegrateDispatcher2. currentDate is fixed once
 * per operation, so every period check in a run uses the same moment. modelCacheMap keeps
 * per-model year, period and currency lookups for the life of the plugin instance.
 */
package kd.fi.bcm.opplugin.integration;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.util.ISSchemeDataCollectHelper;

public class DataIntegrationOp extends AbstractOperationServicePlugIn {
    private static final String MODEL = "model";
    private static final String ENTITY = "entity";
    private static final String SCHEME = "scheme";
    private static final String PROPERTY = "property";
    private static final String PROPERTYVALUE = "propertyvalue";
    private static final String RANGE = "range";
    /**
     * Set at the start of each beforeExecuteOperationTransaction call and read by both getFyPeriod
     * overloads; Calendar.setTime would throw on null, so those methods must not run before that
     * assignment.
     */
    private Date currentDate;
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds every field this plugin reads later, including the dotted number fields of model
        // and scheme, so the data entities passed to the transaction callback carry them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(MODEL);
        fieldKeys.add(MODEL.concat(".number"));
        fieldKeys.add(ENTITY);
        fieldKeys.add(SCHEME);
        fieldKeys.add(SCHEME.concat(".number"));
        fieldKeys.add(PROPERTY);
        fieldKeys.add(PROPERTYVALUE);
        fieldKeys.add(RANGE);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Model and scheme numbers are kept by id so later steps can label ids without another
        // query; when several rows share an id, the last row's number wins.
        Map<Long, String> modelNumMap = new HashMap<>(2), schemeNumMap = new HashMap<>(2);
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String, List<DynamicObject>> schemeMap = new HashMap<>(2);
        this.currentDate = new Date();
        for (DynamicObject dyn : dataEntities){
            long modelId = dyn.getLong("model_id");
            long schemeId = dyn.getLong("scheme_id");
            // Rows are bucketed under a "modelId-schemeId" key, e.g. model 10 and scheme 20 give
            // "10-20"; below, the key is split on that hyphen to recover both ids for the bucket.
            schemeMap.computeIfAbsent(String.format("%d-%d", modelId, schemeId), k -> new ArrayList<>()).add(dyn);
            modelNumMap.put(modelId, dyn.getString("model.number"));
            schemeNumMap.put(schemeId, dyn.getString("scheme.number"));
        }
        for (Map.Entry<String, List<DynamicObject>> entry : schemeMap.entrySet()){
            String key = entry.getKey();
            List<DynamicObject> dync = entry.getValue();
            long modelId = Long.parseLong(key.split("-")[0]);
            long schemeId = Long.parseLong(key.split("-")[1]);
            List<Pair<Long, String>> scenes = getScene(modelId, schemeId);
            // A scheme with no scenario rows stops the whole operation with a business exception
            // naming the scheme number; jobs already submitted for buckets handled earlier in the
            // loop are not withdrawn.
            if (scenes.size() == 0){
                throw new KDBizException(String.format(ResManager.loadKDString("方案: %s 没有配置情景", "DataIntegrationOp_0", "fi-bcm-opplugin",
                        new Object[0]), schemeNumMap.get(schemeId)));
            }

            // The currency is the model's member numbered EC, looked up once per model through
            // modelCacheMap.
            Pair<Long, String> curPair = getCurrency(modelId);
            for (Pair<Long, String> scenePair : scenes){
                // Only year and period pairs whose effective month-day window covers currentDate
                // come back, so a scenario with no matching period produces no job.
                List<Pair<Pair<Long, String>, Pair<Long, String>>> fyPeriodList = getFyPeriod(modelId, modelNumMap.get(modelId), scenePair.p1);
                for (Pair<Pair<Long, String>, Pair<Long, String>> pair : fyPeriodList){
                    Pair<Long, String> yearPair = pair.p1;
                    Pair<Long, String> periodPair = pair.p2;

                    // The table is rebuilt for each year and period because its cell values are
                    // replaced by execution records that match that year, period and currency.
                    Table<Long, Long, DynamicObject> schemeOrgIdMaps = geneSchemeEntity(dync, modelId, yearPair.p1, periodPair.p1, curPair.p1);
                    // Drops the schemes that are ruled out for this scenario, year and period,
                    // which can leave the table with no cells.
                    filterByScene(schemeOrgIdMaps, modelId, scenePair.p2, yearPair.p2, periodPair.p2);

                    // Column keys are the organisation member ids; their numbers come from the
                    // entity dimension's member entity in one query.
                    Set<Long> orgIds = schemeOrgIdMaps.columnKeySet();
                    Map<Long, String> orgNumMap = getMemberNumber(DimensionServiceHelper.getDimMembEntityNumByDimNum(ENTITY), orgIds);

                    IntegrateEntity entity = new IntegrateEntity();
                    entity.setModel(modelId, modelNumMap.get(modelId));
                    entity.setScene(scenePair);
                    entity.setYear(yearPair);
                    entity.setPeriod(periodPair);
                    entity.setCurrency(curPair);
                    entity.setIsFromSchedule(true);
                    // Each remaining scheme and organisation cell becomes one pair on the job,
                    // labelled with the numbers looked up above.
                    for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()){
                        Long scheme = cell.getRowKey();
                        Long org = cell.getColumnKey();
                        entity.addOrgSchemePair(org, orgNumMap.get(org), scheme, schemeNumMap.get(scheme));
                    }

                    // Submission is skipped when filtering left no cells; each submitted job gets
                    // its own random page id, so its collection callback works with a separate
                    // PageCache.
                    if (!schemeOrgIdMaps.cellSet().isEmpty()){
                        String pageId = UUID.randomUUID().toString();
                        IntegrateDispatcher2.submitTask2(entity, true, ctx -> ISSchemeDataCollectHelper.collectRpt(ctx, new PageCache(pageId)));
                    }

                }
            }

        }
    }

    /**
     * Builds an id-to-number map for the given member ids from the named entity, and
     * try-with-resources closes the DataSet even if reading fails. Ids with no matching row are
     * absent from the map, so callers get null for them.
     */
    private static Map<Long, String> getMemberNumber(String entityNum, Collection<Long> ids){
        Map<Long, String> result = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", ids);
        try (DataSet ds = QueryServiceHelper.queryDataSet("getMemberNumber", entityNum,
                "id,number", new QFilter[]{filter},null)){
            for (Row d : ds){
                result.put(d.getLong("id"), d.getString("number"));
            }
        }
        return result;
    }

    /**
     * Passes the table's scheme ids as a list to IntegrationUtil.filterSchemeByScenarioAndDate for
     * this scenario, year and period, then removes every cell whose scheme id is no longer in that
     * list.
     */
    private void filterByScene(Table<Long, Long, DynamicObject> schemeOrgIdMaps, long modelId, String scenarioNum, String yearNum, String periodNum){
        List<Long> schemeIds = new ArrayList<>(schemeOrgIdMaps.rowKeySet());
        IntegrationUtil.filterSchemeByScenarioAndDate(modelId, scenarioNum, periodNum, yearNum, schemeIds);

        // Removals are collected first as "schemeId_orgId" strings and applied afterwards, so the
        // table is not changed while its cell view is being iterated.
        List<String> needRemove = Lists.newArrayList();
        for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()){
            if (!schemeIds.contains(cell.getRowKey())){
                needRemove.add(cell.getRowKey() + "_" + cell.getColumnKey());
            }
        }

        for (String s : needRemove){
            String[] idArray = s.split("_");
            schemeOrgIdMaps.remove(Long.parseLong(idArray[0]), Long.parseLong(idArray[1]));
        }
    }

    /**
     * 整合方案，并查询
     *
     * @param dync
     * @param modelId
     * @param fyId
     * @param periodId
     * @param curId
     */
    private Table<Long, Long, DynamicObject> geneSchemeEntity(List<DynamicObject> dync, Long modelId, Long fyId, Long periodId, Long curId) {
        //得到所有组织维成员的id
        Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();
        // This effectively-final alias is needed by the lambda in the loop below, because
        // schemeOrgIdMaps is reassigned after it.
        Table<Long, Long, DynamicObject> tempSchemeOrgIdMaps = schemeOrgIdMaps;
        // Each row adds the members its range selects, starting from either its organisation
        // member or, when that is empty, its property value treated as custom. Every matched
        // member id becomes a cell keyed by scheme id and member id, holding the scheme object.
        for (DynamicObject s : dync) {

            // 规则：如果选择的属性，则需要去取属性值；如果选择的是组织维，则直接取组织维属性值
            DynamicObject entity = s.getDynamicObject(ENTITY);
            DynamicObject schemeDyn = s.getDynamicObject(SCHEME);
            // Rows without a scheme add nothing.
            if (schemeDyn == null){
                continue;
            }
            boolean isCustom = false;
            long mId;
            String mnumber;
            if (entity == null) {
                isCustom = true;
                DynamicObject propertyvalue = s.getDynamicObject(PROPERTYVALUE);
                mId = propertyvalue.getLong("id");
                mnumber = propertyvalue.getString("number");
            } else {
                mId = entity.getLong("id");
                mnumber = entity.getString("number");
            }

            // The range code stored on the row selects the RangeEnum, and the custom flag tells
            // MembRangeItem whether mId is a property value or an organisation member.
            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree",
                    mId, mnumber, RangeEnum.getRangeByVal(s.getInt(RANGE)), isCustom, modelId);
            rangItem.matchItems(c -> tempSchemeOrgIdMaps.put(schemeDyn.getLong("id"), c.id, schemeDyn));
        }
        //根据存储类型过滤出组织
        QFilter orgExceptDataQFilter = QFilter.of("storagetype != ?", new Object[]{3})
                .and(new QFilter("id", "in", schemeOrgIdMaps.columnKeySet()));
        // Only organisation members whose storagetype is not 3 are returned; cells whose
        // organisation is missing from this result are left out of the rebuilt table.
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree", "id", orgExceptDataQFilter.toArray());
        Map<Long, DynamicObject> shareOrg = query.stream().collect(Collectors.toMap(k->k.getLong("id"), v->v));

        Table<Long, Long, DynamicObject> result = HashBasedTable.create();
        for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()){
            if (shareOrg.containsKey(cell.getColumnKey())){
                result.put(cell.getRowKey(), cell.getColumnKey(), cell.getValue());
            }
        }

        schemeOrgIdMaps = result;
        //根据组织和方案，查出bcm_isschemeexecuterec表内的数据
        String selectProperties = "org, scheme,collectstatus,modifier,modifydate,endtime";
        // Execution records are limited to this model, fiscal year, period and currency, and to
        // the schemes and organisations still in the table.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter(MODEL, "=", modelId));
        qfBuilder.add(new QFilter("fy", "=", fyId));
        qfBuilder.add(new QFilter("period", "=", periodId));
        qfBuilder.add(new QFilter("currency", "=", curId));
        qfBuilder.add(new QFilter(SCHEME, "in", schemeOrgIdMaps.rowKeySet()));
        qfBuilder.add(new QFilter("org", "in", schemeOrgIdMaps.columnKeySet()));
        DynamicObject[] excutors = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", selectProperties,
                qfBuilder.toArray());
        for (DynamicObject excutor : excutors) {
            Long schemeId = excutor.getLong("scheme.id");
            Long orgId = excutor.getLong("org.id");
            // A record replaces the scheme object as a cell's value only when its pair is already
            // in the table, so records never add cells; cells without a record keep the scheme
            // object.
            if (schemeOrgIdMaps.contains(schemeId, orgId)) {
                schemeOrgIdMaps.put(schemeId, orgId, excutor);
            }
        }

        return schemeOrgIdMaps;
    }

    /**
     * Per-instance cache of model lookups, keyed by a kind prefix plus the model id, e.g.
     * "currency-10"; entries are never removed, so a value found once is reused for the rest of
     * the instance's life.
     */
    private Map<String, Pair<Long, String>> modelCacheMap = new HashMap<>(6);

    /**
     * Returns the scenarios configured for the model and scheme as id and number pairs, one per
     * matching entry row; an empty list means none are configured.
     */
    private List<Pair<Long, String>> getScene(long model, long scheme){
        QFilter filter = new QFilter(MODEL, "=", model);
        QFilter filter2 = new QFilter("entryentity.scheme", "=", scheme);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_schemescene",
                "entryentity.scenario.id id, entryentity.scenario.number number",
                new QFilter[]{filter, filter2}, null);
        List<Pair<Long, String>> list = new ArrayList<>();
        for (DynamicObject mRpt : query) {
            Pair<Long, String> pair = Pair.onePair(mRpt.getLong("id"), mRpt.getString("number"));
            list.add(pair);
        }
        return list;
    }

    /**
     * Caches the model's fiscal year member, resolved from the first element of the year and
     * period numbers computed from currentDate; the first call fixes the value for this instance.
     */
    private Pair<Long, String> getFy(long model){
        return modelCacheMap.computeIfAbsent("fy-" + model, k -> {
            String[] fyPeriod = getFyPeriod(model);
            DynamicObject mRpt = DimensionServiceHelper.queryMemberIdByNumber("bcm_fymembertree", model, fyPeriod[0]);
            return Pair.onePair(mRpt.getLong("id"), mRpt.getString("number"));
        });
    }

    /**
     * Turns currentDate into a year number ("FY" plus the year) and a period number, e.g. a date
     * in March gives "M_M3". It passes them with the model number to
     * PeriodUtils.getLastPeriodIncludeYear; callers read the year number at index 0 and the period
     * number at index 1 of the result.
     */
    private String[] getFyPeriod(long model){
        Calendar instance = Calendar.getInstance();
        instance.setTime(currentDate);
        int year = instance.get(Calendar.YEAR);
        int month = instance.get(Calendar.MONTH) + 1;
        String yearNum = "FY" + year;
        String periodNum = "M_M" + month;
        String modelNumber = QueryDimensionServiceHelper.getModelNumber(model);
        return PeriodUtils.getLastPeriodIncludeYear(modelNumber, yearNum, periodNum, true);
    }

    /**
     * Lists the fiscal year and period member pairs the scenario can integrate at currentDate.
     * Today and each period's effective and expiry dates are packed as month*100+day: 15 March is
     * 315, and a period running from 1 March to 31 March spans 301 to 331, so that period is kept.
     */
    private List<Pair<Pair<Long, String>, Pair<Long, String>>> getFyPeriod(long modelId, String modelNumber, long scene){
        List<Pair<Pair<Long, String>, Pair<Long, String>>> result = new ArrayList<>();

        Calendar instance = Calendar.getInstance();
        instance.setTime(currentDate);
        int year = instance.get(Calendar.YEAR);
        int month = instance.get(Calendar.MONTH) + 1;
        int day = instance.get(Calendar.DAY_OF_MONTH);
        String yearNum = "FY" + year;

        DynamicObjectCollection scenePeriod = DimensionServiceHelper.getScenePeriod(modelId, scene);
        // A scenario with no configured periods yields an empty list and therefore no jobs.
        if (scenePeriod == null){
            return result;
        }

        int now = month * 100 + day;

        // 判断当前时间是否在开始与结束期间
        // 是 说明可以集成；否 则不能
        Set<Long> periodIds = scenePeriod.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", periodIds);
        DynamicObjectCollection periodDyn = QueryServiceHelper.query("bcm_periodmembertree",
                "number,effmonth,effday,expmonth,expday", new QFilter[]{filter});
        for (DynamicObject dyn : periodDyn){
            String num = dyn.getString("number");
            // These fields are read as strings and parsed, so a blank or non-numeric value throws
            // NumberFormatException and aborts the operation.
            int startMon = Integer.parseInt(dyn.getString("effmonth"));
            int startDay = Integer.parseInt(dyn.getString("effday"));
            int endMon = Integer.parseInt(dyn.getString("expmonth"));
            int endDay = Integer.parseInt(dyn.getString("expday"));
            int start = startDay + startMon * 100;
            int end = endDay + endMon * 100;
            if (now >= start && now <= end){
                // For a matching period, PeriodUtils derives the year and period numbers from the
                // current year number, and each number is then resolved to its member in the
                // model.
                String[] fyPeriod = PeriodUtils.getLastPeriodIncludeYear(modelNumber, yearNum, num, true);
                DynamicObject mRpt = DimensionServiceHelper.queryMemberIdByNumber("bcm_fymembertree", modelId, fyPeriod[0]);
                Pair<Long, String> fyPair = Pair.onePair(mRpt.getLong("id"), mRpt.getString("number"));

                DynamicObject pDyn = DimensionServiceHelper.queryMemberIdByNumber("bcm_periodmembertree", modelId, fyPeriod[1]);
                Pair<Long, String> pPair = Pair.onePair(pDyn.getLong("id"), pDyn.getString("number"));

                result.add(Pair.onePair(fyPair, pPair));
            }
        }

        return result;
    }

    /**
     * Caches the model's period member under "period-", resolved from the second element of the
     * computed numbers; as with getFy, the first call fixes the value.
     */
    private Pair<Long, String> getPeriod(long model){
        return modelCacheMap.computeIfAbsent("period-" + model, k -> {
            String[] fyPeriod = getFyPeriod(model);
            DynamicObject mRpt = DimensionServiceHelper.queryMemberIdByNumber("bcm_periodmembertree", model, fyPeriod[1]);
            return Pair.onePair(mRpt.getLong("id"), mRpt.getString("number"));
        });
    }

    /**
     * Caches the model's currency member numbered EC under "currency-".
     */
    private Pair<Long, String> getCurrency(long model){
        return modelCacheMap.computeIfAbsent("currency-" + model, k -> {
            DynamicObject mRpt = DimensionServiceHelper.queryMemberIdByNumber("bcm_currencymembertree", model, "EC");
            return Pair.onePair(mRpt.getLong("id"), mRpt.getString("number"));
        });
    }

}
