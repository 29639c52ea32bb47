/*
 * Builds and saves the records behind data collection tasks, one per model, scenario, year,
 * period, organization and template. collectPageSelect starts from getTemplateVewPage's
 * dimension-to-member map for each template. It then applies the organization's default page
 * settings, or fixed default member numbers where no setting exists. setCaculateStatus creates or
 * updates the status record for one combination, and saveDataCollects persists prepared records.
 * The remaining helpers split a period scope string into hook calls, turn exceptions into
 * messages, and list formula numbers that the formula configuration flags for float parameters or
 * batch calculation.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.IHook;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.exception.EvalException;

import org.apache.commons.collections.CollectionUtils;

public class DataCollectUtil {

    /**
     * Records with id 0 are inserted as new and all others are saved as updates, one save call per
     * group. Each call takes its entity type from the group's first element, so every record in
     * the list must share one type. An empty list returns at once, and a null list throws
     * NullPointerException.
     */
    public static void saveDataCollects(List<DynamicObject> list) {
        if (list.isEmpty()) {
            return;
        }
        List<DynamicObject> updateList = new ArrayList<>(10);
        List<DynamicObject> newList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : list) {
            if (dynamicObject.getLong("id") == 0) {
                newList.add(dynamicObject);
                continue;
            }
            updateList.add(dynamicObject);
        }
        if (newList.size() > 0) {
            SaveServiceHelper.save(newList.get(0).getDataEntityType(), newList.toArray());
        }
        if (updateList.size() > 0) {
            SaveServiceHelper.save(updateList.get(0).getDataEntityType(), updateList.toArray());
        }
    }

    /**
     * 归集任务 ： 获取当前视点只读页面值 ， 包含普通维度页面值和只读维度
     * @param templateId 模板id
     * @return map key = 维度number, value = 成员number
     */
    public static Map<String, String> getTemplateVewPage(long templateId) {
        // When no model is found for the id, the returned map is empty.
        TemplateModel model = TemplateServiceHelper.getTemplateModelById(templateId);
        Map<String, String> map = new HashMap<>(16);
        if (model != null) {
            List<ViewPointDimensionEntry> viewDimension = model.getViewPointDimensionEntries();
            if (!viewDimension.isEmpty()) {
                for (ViewPointDimensionEntry dimEntry : viewDimension) {
                    // Viewpoint entries with no member are skipped, so their dimension is absent
                    // from the map rather than mapped to null.
                    if (null == dimEntry.getMember()) {
                        continue;
                    }
                    String memNum = dimEntry.getMember().getNumber();
                    map.put(dimEntry.getDimension().getNumber(), memNum);
                }
            }

            List<PageDimensionEntry> pageDimension = model.getPageDimensionEntries();
            if (!pageDimension.isEmpty()) {
                for (PageDimensionEntry dimEntry : pageDimension) {
                    String dimnum = dimEntry.getDimension().getNumber();
                    // Each page dimension is first mapped to null, replacing any viewpoint value
                    // for the same dimension; collectPageSelect later fills these nulls. Only the
                    // change-type dimension takes a member here, the first one listed.
                    map.put(dimnum, null);
                    if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimnum) && dimEntry.getMembers().size() > 0) {
                        String memNum = dimEntry.getMembers().get(0).getNumber();
                        map.put(dimnum, memNum);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 按组织和模板收集页面维度的默认成员
     * @param modelNum  模型number
     * @param orgNum    组织number
     * @param allExcuteTempIds  模板id集合
     * @return Map<Long, Map<String, String>> key = 模板id, value = 维度number到成员number的映射
     */
    public static Map<Long, Map<String, String>> collectPageSelect(String modelNum, String orgNum, List<Long> allExcuteTempIds) {
        Map<Long, Map<String, String>> comMemMaps = new HashMap<>(16);

        //维度number 到 维度简写number 的映射
        Map<String, String> dimShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        // Inverts the short-number map to full number → short number; if two short numbers point
        // at the same dimension number, Collectors.toMap throws IllegalStateException.
        Map<String, String> dimNum2shortNum = dimShortNumber2NumberMap.entrySet().stream().collect(Collectors.toMap(e -> e.getValue(), e -> e.getKey()));

        //获取组织默认成员配置
        long orgId = MemberReader.findEntityMemberByNum(modelNum, orgNum).getId();
        DynamicObjectCollection pageDimSetting = DefaultPageDimSettingUtil.getPageDimSetting(allExcuteTempIds, Sets.newHashSet(orgId), null);

        Map<Long, List<DynamicObject>> tempPageSelectMap = new HashMap<>(16);

        if (CollectionUtils.isNotEmpty(pageDimSetting)) {
            // When any row carries a non-zero org id, only org-specific rows are kept, and this
            // holds across all templates. Example: rows (T1, org 0), (T1, org 5), (T2, org 0) keep
            // only the T1/org 5 row, so T2 gets no settings and falls to the fixed defaults below.
            boolean isExitOrgSetting = pageDimSetting.stream().anyMatch(e -> e.getLong("org.id") != 0);
            pageDimSetting.forEach(dy -> {
                long templateId = dy.getLong("template.id");
                if (!isExitOrgSetting || (isExitOrgSetting && dy.getLong("org.id") != 0)) {
                    if (tempPageSelectMap.get(templateId) == null) {
                        tempPageSelectMap.put(templateId, new ArrayList<>(16));
                    }
                    tempPageSelectMap.get(templateId).add(dy);
                }
            });
        }
        for (Long templateId : allExcuteTempIds) {
            //获取视图页面值和只读维度值
            Map<String, String> map = getTemplateVewPage(templateId);

            // A copy, so settings and defaults never change the map returned by
            // getTemplateVewPage.
            Map<String, String> orgTemMap = new HashMap<>(map);
            // A template with kept settings uses only those rows; dimensions without a row keep
            // the template value, which may still be null. The fixed defaults apply only to
            // templates with no kept rows.
            if (CollectionUtils.isNotEmpty(tempPageSelectMap.get(templateId))) {
                for (DynamicObject dy : tempPageSelectMap.get(templateId)) {
                    if (dy.getString("member") != null) {
                        String dimnum = dy.getString("dimension.number");
                        // The member id is resolved through getDefautMem, so process and
                        // audit-trail rows always become EIRpt and EntityInput whatever member the
                        // row stores.
                        String memnum = getDefautMem(modelNum, dimnum, dy.getLong("member")).getNumber();
                        orgTemMap.put(dimnum, memnum);
                    }
                }
            } else {
                // put on an existing key is not a structural change to a HashMap, so replacing
                // values while iterating its entry set does not throw
                // ConcurrentModificationException.
                Set<Map.Entry<String, String>> set = orgTemMap.entrySet();
                for (Map.Entry<String, String> entry : set) {
                    if (entry.getValue() == null) {
                        if (DimTypesEnum.PROCESS.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "EIRpt");

                        } else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "EntityInput");

                        } else if (DimTypesEnum.MULTIGAAP.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "PRCGAAP");

                        } else if (DimTypesEnum.DATASORT.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "Actual");

                        } else if (DimTypesEnum.CURRENCY.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "DC");

                        } else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "ICNone");

                        } else if (DimEntityNumEnum.getEntieyNumByNumber(entry.getKey()).equalsIgnoreCase("bcm_userdefinedmembertree")) {

                            orgTemMap.put(entry.getKey(), dimNum2shortNum.get(entry.getKey()) + "None");
                        }
                    }
                }
            }
            comMemMaps.put(templateId, orgTemMap);
        }
        return comMemMaps;
    }

    /**
     * 通过成员Id获取成员信息
     */
    public static IDNumberTreeNode getDefautMem(String modelnumber, String dimnum, long memId) {
        // Currency falls back to DC only when the id is 0. Process and audit trail always resolve
        // to a fixed member number and ignore memId. Every other dimension is looked up by id in
        // the member entity mapped from its dimension number.
        if (DimTypesEnum.CURRENCY.getNumber().equals(dimnum) && memId == 0) {
            return MemberReader.findMemberByNumber(modelnumber, dimnum, "DC");
        } else if (DimTypesEnum.PROCESS.getNumber().equals(dimnum)) {
            return MemberReader.findMemberByNumber(modelnumber, dimnum, "EIRpt");
        } else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimnum)) {
            return MemberReader.findMemberByNumber(modelnumber, dimnum, "EntityInput");
        }

        return MemberReader.findMemberById(modelnumber, DimEntityNumEnum.getEntieyNumByNumber(dimnum), memId);
    }

    public static String getErrorMsg(Exception res) {
        String msg ;
        // && binds tighter than ||, so the raw message is used when it mentions KDBizException or
        // when the exception is one of the three listed types. For those types a null message is
        // returned as null; anything else goes through ThrowableHelper with 10 as the second
        // argument.
        if (res.getMessage() != null && res.getMessage().contains("KDBizException") ||
                res instanceof KDBizException || res instanceof EvalException || res instanceof NotificationException) {
            msg = res.getMessage();
        } else {
            msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(res, 10);
        }
        return msg;
    }


    public static void setCaculateStatus(char status, long modelId, long scenarioId, long fyId, long periodId,
        long orgId, long templateId, long group) {
        // The record is located by model, scenario, year, period, org and template only. group is
        // not part of the lookup, so a second call with another group overwrites the stored group.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("scenario", "=", scenarioId);
        qfBuilder.add("fy", "=", fyId);
        qfBuilder.add("period", "=", periodId);
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("template.id", "=", templateId);
        DynamicObject collect = BusinessDataServiceHelper
            .loadSingle("bcm_datacollect", "collectstatus,modifydate,modifier,starttime,group",
                qfBuilder.toArray());

        if (collect != null) {
            collect.set("collectstatus", status);
            collect.set("modifydate", TimeServiceHelper.now());
            collect.set("modifier", RequestContext.get().getUserId());
            collect.set("group", group);
            // starttime is stamped only on the switch to the executing status; other statuses
            // leave the previous start time in place.
            if (status == DataCollectRecordEnum.EXCUTING.index) {
                collect.set("starttime", TimeServiceHelper.now());
            }
            SaveServiceHelper.save(new DynamicObject[] {collect});
        } else {
            // With no matching record, a new one is created holding the full key plus status,
            // group and modifier.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
            dynamicObject.set("org", orgId);
            dynamicObject.set("template", templateId);
            dynamicObject.set("scenario", scenarioId);
            dynamicObject.set("fy", fyId);
            dynamicObject.set("period", periodId);
            dynamicObject.set("model", modelId);
            dynamicObject.set("modifydate", TimeServiceHelper.now());
            dynamicObject.set("modifier", RequestContext.get().getUserId());
            dynamicObject.set("collectstatus", status);
            dynamicObject.set("group", group);
            if (status == DataCollectRecordEnum.EXCUTING.index) {
                dynamicObject.set("starttime", TimeServiceHelper.now());
            }

            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        }
    }

    /**
     *  单维度多期间和多期间多维度
     * @param orignPeriod 原期间
     * @param supplier  不处理钩子
     * @param consumer  期间集合处理钩子
     * @param consumer2  单期间处理钩子
     */
    public static void dealScopePeriodByCommonDim(String orignPeriod, IHook supplier, Consumer<List<String>> consumer, Consumer<String> consumer2) {
        // Example traces: "P1" calls consumer2 with "P1"; "P1,P2" calls consumer with [P1, P2];
        // "P1,P2,P3" runs the supplier hook. "P1," splits to one element because split drops
        // trailing empty strings, so consumer2 receives "P1," unchanged. Null hooks are skipped,
        // and a null period throws NullPointerException.
        if (orignPeriod.contains(",")) {
            String[] periods = orignPeriod.split(",");
            if (periods.length < 2) {
                if (consumer2 != null) {
                    consumer2.accept(orignPeriod);
                }
            } else if (periods.length == 2) {
                // Arrays.asList returns a fixed-size list backed by the array, so the consumer
                // cannot add or remove periods.
                List<String> periodList = Arrays.asList(periods);
                if (consumer != null) {
                    consumer.accept(periodList);
                }
            }else{
                if (supplier != null) {
                    supplier.doHook();
                }
            }
        } else {
            if (consumer2 != null) {
                consumer2.accept(orignPeriod);
            }
        }
    }


    /**
     *  获取支持浮动参数的公式
     */
    public static List<Formula> getCanParamFloatFormulas(){
        List<Formula> formulas = new ArrayList<>(10);
        // parseBoolean is true only for "true" ignoring case, so a missing flag reads as false.
        // Numbers are resolved through ResourcesLoaderUtil as they stand, without lower-casing or
        // caching, unlike getCanParamFloatFormulaNums.
        FormulaConfig.getInstance().getFormulaList().stream().filter(f -> Boolean.parseBoolean(f.get("isSupportFloat")))
                .map(f -> f.get("number"))
                .forEach(f ->{
           formulas.add(ResourcesLoaderUtil.getFormulaByNumber(f));
        });
        return formulas;
    }

    /**
     *  获取支持浮动参数的公式number
     */
    public static List<String> getCanParamFloatFormulaNums(){
        // The lower-cased number list is kept in ThreadCache under the key "isSupportFloat", and
        // the supplier runs only when that key holds no value. Callers must compare against
        // lower-case numbers.
        List<String> formulaNums = ThreadCache.get("isSupportFloat",
                () -> FormulaConfig.getInstance().getFormulaList().stream()
                        .filter(f -> Boolean.parseBoolean(f.get("isSupportFloat")))
                        .map(f -> (f.get("number")).toLowerCase()).collect(Collectors.toList()));
        return formulaNums;
    }

    /**
     *  获取支持批量计算的number
     */
    public static Set<String> getCanBatchFormulaNums(){
        // Recomputed on every call from the "isSupportedBatch" flag; numbers are lower-cased and
        // duplicates collapse in the set.
        return FormulaConfig.getInstance()
                .getFormulaList()
                .stream()
                .filter(
                        formula -> Boolean.parseBoolean(formula.get("isSupportedBatch")))
                .map(formula ->
                        formula.get("number").toLowerCase()
                ).collect(Collectors.toSet());
    }

}
