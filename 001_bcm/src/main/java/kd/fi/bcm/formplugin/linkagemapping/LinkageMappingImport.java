/*
 * Validates and saves imported linkage-mapping records, one row per call. beforeImportData checks
 * each row, looks up the model, dimension members, scenario and effective fiscal years or periods
 * by number, and writes the loaded member objects back into the row's entry maps. importData then
 * builds one record from those maps and saves it according to the import type. The instance fields
 * modelId, scenId and effectivedate carry results from validation into saving, so beforeImportData
 * must run for a row before importData handles that row. Records are matched as duplicates by
 * model plus number.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class LinkageMappingImport implements IImportPlugin {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    private static final String NUMBER = "number";

    private static final String MODEL = "model";
    private static final String ACCOUNT = "account";
    private static final String MY_COMPANY = "mycompany";

    /**
     * Shared logger; the shown code never writes to it.
     */
    private static Log log = LogFactory.getLog(LinkageMappingImport.class);

    /**
     * Effective-date rows kept by checkeffectivedate during validation and read by
     * buildEffectiveData when saving. Each map holds applytype and yearscope, plus effectiveyear
     * and/or effectiveperiod as loaded objects.
     */
    private List<Map<String, Object>> effectivedate;

    /**
     * Target entity for the saved records. modelId and scenId start at 0 and are set by
     * invalidate. getUniqueFilters and buildDyn read them, so they hold whatever the most recently
     * validated row set.
     */
    private String entityName = "bcm_linkagemapping";
    private Long modelId = 0L;
    private Long scenId = 0L;

    /**
     * Returning false stops this row from being imported. The reason is appended to importlogs.
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        //验证数据正确性，终止行为控制
        try {
            // Any runtime failure during validation, such as a bad cast on an unexpected JSON
            // shape, becomes a log entry and a rejected row rather than a thrown exception.
            return invalidate(data, importlogs);
        } catch (Exception e) {
            importlogs.add(new ImportLog(printError(e)));
            return false;
        }
    }

    /**
     * 根据异常对象返回错误字符串
     */
    private String printError(Throwable t) {
        // Turns the whole throwable into text so the import log shows the failure detail.
        return ThrowableHelper.toString(t);
    }

    /**
     * 导入数据容错处理
     *
     * @return true 容错通过, false 容错验证不通过
     */
    private boolean invalidate(Map<String, Object> data, List<ImportLog> importlogs) {
        // Checks run in a fixed order, and the first failure logs one message and returns false. A
        // row therefore reports only its first problem.
        String number = (String) data.get("number");
        String name = (String) data.get("name");
        if (StringUtils.isBlank(number) || StringUtils.isBlank(name)) {
            importlogs.add(new ImportLog(ResManager.loadKDString("名称或编码不能为空", "LinkageMappingImport_26", FI_BCM_FORMPLUGIN)));
            return false;
        }
        // checkStrLenth returns true when the value is too long. A 50-character number passes and
        // a 51-character one is rejected.
        if (checkStrLenth(number, 50) || checkStrLenth(name, 50)) {
            importlogs.add(new ImportLog(ResManager.loadKDString("名称或编码不能超过50个字符", "LinkageMappingImport_24", FI_BCM_FORMPLUGIN)));
            return false;
        }
        if (!BCMNumberRule.checkNumber(number)) {
            importlogs.add(new ImportLog(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "LinkageMappingImport_25", FI_BCM_FORMPLUGIN)));
            return false;
        }
        // Only an absent or empty model object is rejected here. A model whose number matches
        // nothing is caught by the lookup below.
        JSONObject modelJson = (JSONObject) data.get(MODEL);
        if (modelJson == null || modelJson.isEmpty()) {
            String msg = ResManager.loadKDString("体系不能为空！", "LinkageMappingImport_0", FI_BCM_FORMPLUGIN);
            importlogs.add(new ImportLog(msg));
            return false;
        }
        DynamicObject model = getModelData(data);
        if (model == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的体系编码", "LinkageMappingImport_1", FI_BCM_FORMPLUGIN);
            importlogs.add(new ImportLog(msg));
            return false;
        }
        // Must be set before any member lookup, because every dimension query below filters on
        // modelId.
        modelId = model.getLong("id");
        // -------------分录校验--------------
        List<Map<String, Object>> entryentityJson = (List<Map<String, Object>>) data.get("entryentity");

        // 记录导入的分组数，必须满足至少2组
        Set<Integer> groupNums = new HashSet<>(20);
        // Running sum of target weights per group number. Rows whose linkage type is "3" add
        // nothing to it.
        Map<Integer, Integer> grpWeightMap = new HashMap<>();
        // Keyed first by the row's dimension key (for example "account"), then by member number.
        // The first lookup for a key loads every row's members in one query.
        Map<String, Map<String, DynamicObject>> checkDimensionMemberCache = new HashMap<>();
        // Each entry's JSON member references are replaced in place with loaded DynamicObjects.
        // buildEntryentityData later reads those objects from the same maps.
        for (Map<String, Object> entryJson : entryentityJson) {
            // A missing group name, or one longer than 10 characters, rejects the row.
            if (entryJson.get("groupname") == null || ((String) entryJson.get("groupname")).length() > 10) {
                importlogs.add(new ImportLog("组名应在1-10个字符以内"));
                return false;
            }

            // 校验科目
            DynamicObject account = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, ACCOUNT);
            if (account == null) {
                importlogs.add(new ImportLog("科目成员在系统中不存在"));
                return false;
            }
            // Accounts must be leaf members, which is why buildEntryentityData always sets the
            // account range to 10 without checking.
            if (!account.getBoolean("isleaf")) {
                importlogs.add(new ImportLog(ResManager.loadResFormat("科目成员必须是明细节点", "LinkageMappingImport_16",
                        FI_BCM_FORMPLUGIN)));
                return false;
            }
            entryJson.put("account", account);
            // 校验变动类型
            if (MemberReader.isExistChangeTypeDimension(modelId)) {
                DynamicObject changeType = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "changetype");
                if (changeType == null) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("变动类型成员在系统中不存在",
                            "LinkageMappingImport_17", FI_BCM_FORMPLUGIN)));
                    return false;
                }
                if (!changeType.getBoolean("isleaf")) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("变动类型成员必须是明细节点",
                            "LinkageMappingImport_18", FI_BCM_FORMPLUGIN)));
                    return false;
                }
                entryJson.put("changetype", changeType);
            }

            // 校验我方组织
            if (QueryServiceHelper.exists("bcm_dimension", new QFilter(MODEL, "=", modelId)
                    .and("number", "=", "MyCompany").toArray())) {
                DynamicObject myCompany = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, MY_COMPANY);
                if (myCompany == null) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("我方组织成员在系统中不存在", "LinkageMappingImport_19", FI_BCM_FORMPLUGIN)));
                    return false;
                }
                entryJson.put("mycompany", myCompany);
            }
            // 校验往来组织
            DynamicObject icCompany = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "intercompany");
            if (icCompany == null) {
                importlogs.add(new ImportLog(ResManager.loadResFormat("往来组织成员在系统中不存在",
                        "LinkageMappingImport_20", FI_BCM_FORMPLUGIN)));
                return false;
            }
            entryJson.put("intercompany", icCompany);
            // 校验审计线索
            if (MemberReader.isExistAuditTrailDimension(modelId)) {
                DynamicObject att = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "audittrial");
                if (att == null) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("审计线索成员在系统中不存在",
                            "LinkageMappingImport_21", FI_BCM_FORMPLUGIN)));
                    return false;
                }
                // Audit trail members whose data source is report entry, table adjustment or
                // automatic calculation are rejected.
                int datasource = att.getInt("datasource");
                //分录调整、自动计算数据的审计线索不允许导入
                if (DataSourceEnum.REPORTENTRY.getCode() == datasource ||
                        DataSourceEnum.TABLEADJUSTMENT.getCode() == datasource ||
                        DataSourceEnum.AUTOMATICCALCULATION.getCode() == datasource) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("审计线索成员不符合分录调整的审计线索要求",
                            "LinkageMappingImport_21", FI_BCM_FORMPLUGIN)));
                    return false;
                }

                entryJson.put("audittrial", att);
            }

            // 校验自定义维度
            Map<String, String> dimensionMap = MemberReader.getUsetDefineDimNumberMapNameById(modelId);
            for (int i = 1; i <= dimensionMap.size(); i++) {
                DynamicObject userdefine = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "userdefined" + i);
                if (ObjectUtils.isEmpty(userdefine)) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("自定义维度%s编码不存在",
                            "LinkageMappingImport_23", FI_BCM_FORMPLUGIN, i)));
                    return false;
                }
                entryJson.put("userdefined" + i, userdefine);

            }

            // getNumber yields null for missing or non-numeric text, so "0", "11" and "abc" all
            // fail here.
            Integer grpnum = getNumber(entryJson.get("groupnum"));
            if (grpnum == null || grpnum < 1 || grpnum > 10) {
                importlogs.add(new ImportLog(ResManager.loadResFormat("分组编码不正确，编码只能是1-10的数字。",
                        "LinkageMappingImport_15", FI_BCM_FORMPLUGIN)));
                return false;
            }
            // 校验目标的组下是否是100%
            Integer weight = getNumber(entryJson.get("weight"));

            // Linkage type "3" drops the row's weight and operator, so they are not saved. Every
            // other type needs a weight from 1 to 100 and a non-empty operator.
            String linkagetype = (String) entryJson.get("linkagetype");
            if ("3".equals(linkagetype)) {
                // 联动类型为3时，忽略导入的权重和影响
                entryJson.put("weight", null);
                entryJson.put("operator", null);
            } else {
                if (weight == null || weight < 1 || weight > 100) {
                    importlogs.add(new ImportLog("联动类型为“目标”,权重需要填写数值1-100"));
                    return false;
                }
                if (ObjectUtils.isEmpty(entryJson.get("operator"))) {
                    importlogs.add(new ImportLog("联动类型为“目标”,影响不能为空"));
                    return false;
                }
            }

            // If compute returns null, no entry is added to the map. A group made only of type "3"
            // rows therefore never appears in the map and skips the 100 check below.
            grpWeightMap.compute(grpnum, (groupKey, oldValue) -> {
                if ("3".equals(linkagetype)) { // 联动类型为3时，权重不参与计算
                    return oldValue;
                }
                return oldValue == null ? weight : (weight + oldValue);
            });

            groupNums.add(grpnum);
        }
        // Example: entries all in group 1 give a set of size 1 and are rejected, whatever their
        // weights.
        if (groupNums.size() < 2) {
            importlogs.add(new ImportLog("至少需要两组数据"));
            return false;
        }

        // Each group that has target rows must total exactly 100. Weights 60 and 40 in group 2
        // pass; 60 and 30 give 90 and log "组2目标权重和不等于100".
        for (Map.Entry<Integer, Integer> entry : grpWeightMap.entrySet()) {
            Integer value = entry.getValue();
            if (value != null && value != 100) {
                Integer key = entry.getKey();
                importlogs.add(new ImportLog("组" + key + "目标权重和不等于100"));
                return false;
            }
        }

        // Passing a null entry list makes the helper query only this single scenario number, taken
        // from the top-level data.
        DynamicObject scen = getCheckDimensionMemberCache(checkDimensionMemberCache, null, data, "scenario");
        if (scen == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的情景编码", "LinkageMappingImport_2", FI_BCM_FORMPLUGIN);
            importlogs.add(new ImportLog(msg));
            return false;
        }
        scenId = scen.getLong("id");
        // Returns an empty string on success and a message otherwise; it also rebuilds the
        // effectivedate field as a side effect.
        String msg = checkeffectivedate(data);
        if (StringUtils.isNotEmpty(msg)) {
            importlogs.add(new ImportLog(msg));
            return false;
        }
        checkDimensionMemberCache.clear();
        return true;

    }

    /**
     * Parses via toString, so both Integer and String values work. "7" gives 7, while "7.0", "" or
     * null give null.
     */
    private Integer getNumber(Object obj) {

        Integer res = null;
        try {
            if (obj != null) {
                res = Integer.parseInt(obj.toString());
            }
        } catch (Exception e) {
            // 非数字时返回null
        }
        return res;
    }

    /**
     * Rebuilds effectivedate from scratch on each call. Fiscal year and period members for every
     * row are loaded with one query per kind before the loop.
     */
    private String checkeffectivedate(Map<String, Object> data) {
        effectivedate = new ArrayList<>();

        JSONArray effectiveJson = (JSONArray) data.get("effective");
        if (effectiveJson != null) {
            Map<String, DynamicObject> effectiveyearCache = getCache("bcm_fymembertree", effectiveJson, "effectiveyear", modelId);
            Map<String, DynamicObject> effectiveperiodCache = getCache("bcm_periodmembertree", effectiveJson, "effectiveperiod", modelId);
            for (Object entryJson : effectiveJson) {
                Map<String, Object> effectivedateMap = new HashMap<>();
                Object applytype = ((JSONObject) entryJson).get("applytype");
                Object yearscope = ((JSONObject) entryJson).get("yearscope");

                // 跳过适用类型和财年范围都为空的分录
                if (ObjectUtils.isEmpty(applytype) && ObjectUtils.isEmpty(yearscope)) {
                    continue;
                }
                // If exactly one of the two fields is filled, the whole check fails with this
                // message.
                if (ObjectUtils.isEmpty(applytype) || ObjectUtils.isEmpty(yearscope)) {
                    return ResManager.loadKDString("分组名称，财年范围不能为空", "LinkageMappingImport_3", FI_BCM_FORMPLUGIN);
                }
                effectivedateMap.put("applytype", applytype);
                effectivedateMap.put("yearscope", yearscope);

                JSONObject yearJson = (JSONObject) ((JSONObject) entryJson).get("effectiveyear");

                JSONObject periodJson = (JSONObject) ((JSONObject) entryJson).get("effectiveperiod");
                DynamicObject year = null;
                DynamicObject period = null;
                if (yearJson != null) {
                    year = effectiveyearCache.get(yearJson.getString("number"));
                    if (year == null) {
                        return ResManager.loadResFormat(ResManager.loadKDString("财年编码不存在", "LinkageMappingImport_4", FI_BCM_FORMPLUGIN), "LinkageMappingImport_4", FI_BCM_FORMPLUGIN);
                    }
                    effectivedateMap.put("effectiveyear", year);
                }
                if (periodJson != null) {
                    period = effectiveperiodCache.get(periodJson.getString("number"));
                    if (period == null) {
                        return ResManager.loadResFormat(ResManager.loadKDString("期间编码不存在", "LinkageMappingImport_5", FI_BCM_FORMPLUGIN), "LinkageMappingImport_5", FI_BCM_FORMPLUGIN);
                    }
                    effectivedateMap.put("effectiveperiod", period);
                }
                if (ObjectUtils.isEmpty(year) && ObjectUtils.isEmpty(period)) {
                    return ResManager.loadKDString("财年期间不能都为空", "LinkageMappingImport_6", FI_BCM_FORMPLUGIN);
                }
                // Only fully checked rows reach the list, so every stored map has a non-empty
                // applytype and yearscope.
                effectivedate.add(effectivedateMap);
            }
        }

        return "";
    }

    @Deprecated
    private DynamicObject checkDimensionMember(Map<String, Object> data, String dimensionnumber) {
        JSONObject scenJson = (JSONObject) data.get(dimensionnumber);
        if (scenJson != null && !scenJson.isEmpty()) {
            switch (dimensionnumber) {
                case "intercompany":
                    dimensionnumber = "InternalCompany";
                    break;
                case "audittrial":
                    dimensionnumber = "audittrail";
                    break;
                default:
                    break;
            }
            String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimensionnumber);
            String select = "id,isleaf,name,number" + ("bcm_userdefinedmembertree".equalsIgnoreCase(entity) ? ",dimension" : "");
            return BusinessDataServiceHelper.loadSingleFromCache(entity, select, new QFilter(MODEL, "=", modelId).and(NUMBER, "=", scenJson.get("number")).toArray());

        }
        return null;
    }

    /**
     * 批量查询会快点
     */
    private DynamicObject getCheckDimensionMemberCache(Map<String, Map<String, DynamicObject>> checkDimensionMemberCache, List<Map<String, Object>> entryentityJson,
            Map<String, Object> data, String dimensionnumber) {

        // Returns null when the row has no value for this key; callers treat that as "member does
        // not exist".
        if (MapUtils.isEmpty(data) || data.get(dimensionnumber) == null) {
            return null;
        }

        JSONObject scenJson = (JSONObject) data.get(dimensionnumber);
        String key = scenJson.getString("number");
        // The cache is keyed by the caller's key, not the renamed dimension number. That is why
        // dimenNumberKey is saved before the switch below changes dimensionnumber.
        if (checkDimensionMemberCache.containsKey(dimensionnumber)) {
            Map<String, DynamicObject> dyMap = checkDimensionMemberCache.get(dimensionnumber);
            return dyMap.get(key);
        }

        // Gathers the numbers to query: every entry's number for this key in batch mode, or just
        // this row's number when no list is given.
        Set numberSet = new HashSet<>();
        if (entryentityJson == null) {
            numberSet.add(key);
        } else {
            String finalDimensionnumber = dimensionnumber;
            numberSet = entryentityJson.stream().map(row -> ((JSONObject) row.getOrDefault(finalDimensionnumber, new JSONObject())).get("number")).collect(Collectors.toSet());
        }

        String dimenNumberKey = dimensionnumber;

        // The row keys "intercompany" and "audittrial" differ from the dimension numbers used to
        // find the member entity. They are mapped here before the lookup.
        switch (dimensionnumber) {
            case "intercompany":
                dimensionnumber = "InternalCompany";
                break;
            case "audittrial":
                dimensionnumber = "audittrail";
                break;
            default:
                break;
        }
        String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimensionnumber);

        // The dimension name is loaded for user-defined members because buildEntryentityData reads
        // "dimension.name" to label them. datasource is needed only by the audit trail check.
        String select = "id,isleaf,name,number,storagetype" + ("bcm_userdefinedmembertree".equalsIgnoreCase(entity) ? ",dimension" : "");
        if ("bcm_audittrialmembertree".equalsIgnoreCase(entity)) {
            select += ",datasource"; // 审计线索需要校验数据来源
        }

        QFBuilder qb = new QFBuilder(MODEL, "=", modelId).and(NUMBER, "in", numberSet);
        // Members with shared storage type are excluded everywhere except the entity member tree.
        if (!"bcm_entitymembertree".equalsIgnoreCase(entity)) {
            qb.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        }
        DynamicObject[] dyArray = BusinessDataServiceHelper.load(entity, select, qb.toArray());

        Map<String, DynamicObject> collect = new HashMap<>(dyArray.length);
        for (DynamicObject dy : dyArray) {
            // computeIfAbsent keeps the first loaded member for a number if the query returns
            // duplicates.
            collect.computeIfAbsent(dy.getString("number"), k -> dy);
        }
        // Stores the result even when it is empty, so later rows with this key do not query again.
        checkDimensionMemberCache.put(dimenNumberKey, collect);
        return collect.get(key);
    }

    /**
     * Returns true when the value is invalid: either null or longer than the limit.
     */
    private boolean checkStrLenth(String name, int length) {
        if (name == null) {
            return true;
        }
        return name.length() > length;
    }

    /**
     * The import type chooses the save strategy. Any unrecognised value saves nothing and returns
     * an empty list.
     */
    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        String action = (String) option.get("importtype");
        switch (action) {
            case "overridenew":
                return overridenew(data, option, importlogs);
            case "override":
                return override(data, option, importlogs);
            case "new":
                return addNew(data, option, importlogs);
            default:
                return new ArrayList<>();
        }
    }

    /**
     * 新增导入数据
     */
    private List<Object> addNew(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        // The duplicate check runs before the transaction opens. A record that exists is only
        // logged, and the method returns an empty list.
        List<Object> success = new ArrayList<>();
        DynamicObjectCollection temp = QueryServiceHelper.query(entityName, "id", getUniqueFilters(data));
        try (TXHandle tx = TX.required()) {
            try {
                if (temp != null && !temp.isEmpty()) {
                    String msg = ResManager.loadKDString("本条数据已存在，无法新增", "LinkageMappingImport_7", FI_BCM_FORMPLUGIN);
                    importlogs.add(new ImportLog(msg));
                } else {
                    DynamicObject newDyn = buildDyn(data, option, importlogs, false);
                    DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[] { newDyn });
                    success.add(sucessIds[0].get("id"));
                }
            } catch (Exception e) {
                // Marking rollback before rethrowing makes closing the handle undo any partial
                // save in this transaction.
                tx.markRollback();
                throw e;
            }
        }

        return success;

    }

    /**
     * 覆盖导入数据
     */
    private List<Object> override(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                if (deleteRepeatData(data)) {
                    DynamicObject newDyn = buildDyn(data, option, importlogs, true);
                    DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[] { newDyn });
                    success.add(sucessIds[0].get("id"));
                } else {
                    String msg = ResManager.loadKDString("本条数据不存在，覆盖失败", "LinkageMappingImport_8", FI_BCM_FORMPLUGIN);
                    importlogs.add(new ImportLog(msg));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        return success;

    }

    /**
     * 新增覆盖导入数据
     */
    private List<Object> overridenew(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                boolean isModify = deleteRepeatData(data);
                DynamicObject newDyn = buildDyn(data, option, importlogs, isModify);
                DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[] { newDyn });
                success.add(sucessIds[0].get("id"));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        return success;

    }

    /**
     * 删除已经存在的相同数据
     */
    public boolean deleteRepeatData(Map<String, Object> data) {
        QFilter[] filters = getUniqueFilters(data);
        DynamicObject createData = BusinessDataServiceHelper.loadSingle(entityName, "id,creator,createtime", filters);
        if (createData != null) {
            DeleteServiceHelper.delete(entityName, filters);
            return true;
        }
        return false;
    }

    /**
     * 获取查重时的过滤条件对象
     */
    private QFilter[] getUniqueFilters(Map<String, Object> data) {
        // A record is the same record if it has the same model and number. The name plays no part.
        QFilter modelFilter = new QFilter(MODEL, "=", modelId);
        QFilter nameQf = new QFilter(NUMBER, "=", data.get(NUMBER)); // 系统中编码不能重复
        return new QFilter[] { modelFilter, nameQf };
    }

    /**
     * The isModify flag is passed in but does not change how the record is built here. The new
     * record gets fresh entry and effective collections.
     */
    private DynamicObject buildDyn(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs, boolean isModify) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entityName);
        Object name = data.get("name");
        // 默认名字取当前语种
        if (name instanceof Map) {
            dyn.set("name", LocaleString.fromMap((Map) name).toString().trim());
        } else {
            dyn.set("name", name.toString().trim());
        }
        dyn.set(NUMBER, data.get(NUMBER));
        dyn.set(MODEL, modelId);
        // A missing status is saved as 0.
        dyn.set("status", data.get("status") == null ? 0 : data.get("status"));
        dyn.set("description", data.get("description"));
        dyn.set("scenario", scenId);
        // Entry rows must already hold loaded member objects, and effectivedate must already be
        // filled, both from beforeImportData for this row.
        buildEntryentityData(data, dyn);
        buildEffectiveData(data, dyn);
        dyn.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        dyn.set("modifytime", TimeServiceHelper.now());
        return dyn;

    }

    /**
     * Collects the nested numbers under entryKey from each row, skipping rows without it. Matching
     * members are loaded in the model with one cached query, keyed by number, first match kept.
     */
    private Map<String, DynamicObject> getCache(String entityName, JSONArray entryentityJson, String entryKey, Long modelId) {
        Map<String, DynamicObject> resultMap = new HashMap<>();
        Set queryParam = new HashSet<>();
        for (Object entryJson : entryentityJson) {
            JSONObject dataJson = (JSONObject) entryJson;
            JSONObject jsonObject = (JSONObject) dataJson.get(entryKey);
            if (jsonObject == null) {
                continue;
            }
            queryParam.add(jsonObject.getString(NUMBER));
        }

        // With no numbers to look up, an empty map is returned and no query is made.
        if (!CollectionUtils.isNotEmpty(queryParam)) {
            return resultMap;
        }
        QFilter q = new QFilter(NUMBER, "in", queryParam);
        QFilter f = new QFilter(MODEL, "=", modelId);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityName, "id," + NUMBER, new QFilter[] { q, f });
        if (map != null) {
            map.values().forEach(member -> {
                DynamicObject object = resultMap.computeIfAbsent(member.getString(NUMBER), k -> member);
            });
        }
        return resultMap;
    }

    /**
     * Reads the same entry maps that invalidate filled, so account, intercompany and other member
     * values here are DynamicObjects rather than JSON.
     */
    private void buildEntryentityData(Map<String, Object> data, DynamicObject dyn) {
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("entryentity");
        JSONArray entryentityJson = (JSONArray) data.get("entryentity");
        if (entryentityJson == null) {
            return;
        }

        // Templates are resolved in one batch. An unknown template number throws, and the caller's
        // transaction then rolls back the save.
        Map<String, DynamicObject> tempCache = getCache("bcm_templateentity", entryentityJson, "template", modelId);

        for (Object entryJson : entryentityJson) {
            DynamicObject newEntryObj = entry.addNew();
            JSONObject dataJson = (JSONObject) entryJson;
            List<String> dimShows = new ArrayList<>(10);
            JSONObject templateJson = (JSONObject) dataJson.get("template");
            if (templateJson != null) {
                String number = templateJson.getString(NUMBER);
                DynamicObject template = tempCache.get(number);
                if (template == null) {
                    throw new KDBizException(ResManager.loadResFormat(
                            ResManager.loadKDString("模板编码不存在", "LinkageMappingImport_9",
                                    "fi-bcm-formplugin"), "LinkageMappingImport_3", "fi-bcm-formplugin"));
                }
                newEntryObj.set("template", template);
            }

            newEntryObj.set("groupnum", dataJson.get("groupnum"));
            newEntryObj.set("groupname", dataJson.get("groupname"));
            newEntryObj.set("linkagetype", dataJson.get("linkagetype"));
            newEntryObj.set("weight", dataJson.getInteger("weight"));
            newEntryObj.set("operator", dataJson.get("operator"));
            // Account range is always 10 because validation only accepts leaf accounts. For the
            // dimensions below, a leaf member gets 10 and any other member 90.
            newEntryObj.set("accountrange", 10);
            DynamicObject account = (DynamicObject) dataJson.get("account");
            newEntryObj.set(ACCOUNT, account);
            String rangeText = getRangeText(account);
            // Each dimension adds a label of the form 【label！member name + range suffix】 followed
            // by a space. A leaf account named "Cash" gives "【<account label>！Cash】 ".
            String dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("科目", "LinkageMappingImport_10", FI_BCM_FORMPLUGIN), "LinkageMappingImport_9", FI_BCM_FORMPLUGIN) + "！" + account.get("name") + rangeText + "】 ";
            dimShows.add(dimShow);

            // Change type is written only when the model has the dimension and validation replaced
            // the value with a loaded member.
            if (MemberReader.isExistChangeTypeDimension(modelId) && dataJson.get("changetype") instanceof DynamicObject) {
                newEntryObj.set("changetyperange", 10);
                DynamicObject changetype = (DynamicObject) dataJson.get("changetype");
                newEntryObj.set("changetype", changetype);
                rangeText = getRangeText(changetype);
                dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("变动类型", "LinkageMappingImport_11", FI_BCM_FORMPLUGIN), "LinkageMappingImport_10", FI_BCM_FORMPLUGIN) + "！" + changetype.get("name") + rangeText + "】 ";
                dimShows.add(dimShow);
            }

            if (!ObjectUtils.isEmpty(dataJson.get(MY_COMPANY)) && dataJson.get(MY_COMPANY) instanceof DynamicObject) {
                DynamicObject mycompany = (DynamicObject) dataJson.get(MY_COMPANY);
                newEntryObj.set(MY_COMPANY, mycompany);
                rangeText = getRangeText(mycompany);
                dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("我方组织", "LinkageMappingImport_12", FI_BCM_FORMPLUGIN), "LinkageMappingImport_11", FI_BCM_FORMPLUGIN) + "！" + mycompany.get("name") + rangeText + "】 ";
                dimShows.add(dimShow);
                newEntryObj.set("mycompanyrange", mycompany.getBoolean("isleaf") ? 10 : 90);
            }

            if (dataJson.get("intercompany") instanceof DynamicObject) {
                DynamicObject intercompany = (DynamicObject) dataJson.get("intercompany");
                newEntryObj.set("intercompany", intercompany);
                rangeText = getRangeText(intercompany);
                dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("往来组织", "LinkageMappingImport_13", FI_BCM_FORMPLUGIN), "LinkageMappingImport_12", FI_BCM_FORMPLUGIN) + "！" + intercompany.get("name") + rangeText + "】 ";
                dimShows.add(dimShow);
                newEntryObj.set("intercompanyrange", intercompany.getBoolean("isleaf") ? 10 : 90);
            }

            if (dataJson.get("audittrial") instanceof DynamicObject) {
                DynamicObject att = (DynamicObject) dataJson.get("audittrial");
                if (att != null) {
                    newEntryObj.set("audittrial", att);
                    rangeText = getRangeText(att);
                    dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("审计线索", "LinkageMappingImport_22", FI_BCM_FORMPLUGIN), "LinkageMappingImport_12", FI_BCM_FORMPLUGIN) + "！" + att.get("name") + rangeText + "】 ";
                    dimShows.add(dimShow);
                }
            }

            // Looks at userdefined1 to userdefined6 whatever the model's count, but only slots
            // holding a loaded member are written.
            for (int i = 1; i <= 6; i++) {
                if (dataJson.get("userdefined" + i) instanceof DynamicObject) {
                    DynamicObject userdfine = (DynamicObject) dataJson.get("userdefined" + i);
                    if (userdfine != null) {
                        newEntryObj.set("userdefined" + i, userdfine);
                        newEntryObj.set("userdefinedrange" + i, userdfine.getBoolean("isleaf") ? 10 : 90);
                        // Uses the dimension name loaded with user-defined members as the label,
                        // instead of a fixed resource string.
                        dimShows.add("【" + userdfine.getString("dimension.name") + "！" + userdfine.get("name") + getRangeText(userdfine) + "】 ");
                    }
                }
            }

            StringBuilder sb = new StringBuilder();

            // Joins the labels in the order added: account, change type, my company, intercompany,
            // audit trail, then user-defined. Blank labels are skipped.
            for (int i = 0; i < dimShows.size(); i++) {
                if (StringUtils.isBlank(dimShows.get(i))) {
                    continue;
                }

                sb.append(dimShows.get(i));
            }

            newEntryObj.set("dimshow", sb.toString());
            // Every entry is given sequence 1.
            newEntryObj.set("seq", 1);

        }

    }

    private String getRangeText(DynamicObject member) {
        // Reads isleaf through toString, so a Boolean or a "true"/"false" string both work. A leaf
        // gets no suffix; any other member gets the localized "all lower-level detail members"
        // text.
        boolean isleaf = Boolean.parseBoolean(member.get("isleaf").toString());
        return isleaf ? ""
                : ResManager.loadKDString("的所有下级明细成员", "LinkageMappingImport_14", FI_BCM_FORMPLUGIN);
    }

    /**
     * Writes one effective row for each map kept by checkeffectivedate. An empty yearscope would
     * be saved as 2.
     */
    private void buildEffectiveData(Map<String, Object> data, DynamicObject dyn) {
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("effective");
        effectivedate.stream().forEach(effective -> {
            DynamicObject newEntryObj = entry.addNew();
            newEntryObj.set("applytype", effective.get("applytype"));
            DynamicObject year = (DynamicObject) effective.get("effectiveyear");
            newEntryObj.set("effectiveyear", year);
            newEntryObj.set("yearscope", ObjectUtils.isEmpty(effective.get("yearscope")) ? Integer.valueOf(2) : effective.get("yearscope"));
            DynamicObject period = (DynamicObject) effective.get("effectiveperiod");
            newEntryObj.set("effectiveperiod", period);
        });
    }

    /**
     * Looks up the model by shownumber among all models. The caller has already checked that the
     * model JSON is present, and null is returned when no model matches.
     */
    private DynamicObject getModelData(Map<String, Object> data) {
        JSONObject modelJson = (JSONObject) data.get(MODEL);
        String number = (String) modelJson.get("shownumber");
        QFilter numberFilter = new QFilter("shownumber", "=", number);
        DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id", new QFilter[] { numberFilter });
        if (model == null) {
            return null;
        }
        return model;
    }

}
