/*
 * Builds the field filters for reading one extension data model: a scope is assembled from other
 * XDM scopes, plain dimension scopes and script members, merged per field into "in", "like" and
 * comparison conditions, and can then be narrowed with except. XDMScope, usually reached through
 * create, passes every argument through the recursive merge into three per-field value maps plus a
 * list of finished comparison filters, then turns the maps into filters. except runs the same
 * merge with comparisons inverted and writes "not in" or "not like" filters, or trimmed "in"
 * filters, back into this scope's own list. The model id must be set before plain scopes are
 * merged, since it selects the model's dimensions.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.exception.BizRuleException;

public class XDMScopeInfo extends ScopeInfo {
    /**
     * Filter conditions are compared with equals against these exact lowercase strings; any other
     * condition is treated as a comparison filter.
     */
    private static final String IN = "in";
    private static final String LIKE = "like";
    private static final String NOTLIKE = "not like";
    private static final String NOTIN = "not in";
    /**
     * Replaced as a whole by XDMScope, changed in place by except, and handed as the same
     * collection to the scope that except returns.
     */
    private Collection<XDMDimensionFilterItem> filters;

    /**
     * 模型number
     */
    private String modelNum;
    /**
     * mergeWithScopeInfo uses this id to look up which dimensions belong to the extension model;
     * create sets it, but except does not copy it.
     */
    private Long extendsmodelId;
    private String extendsmodelNumber;
    /**
     * Only stored, passed through the merge calls and copied into the scope returned by except.
     */
    private Set<String> extendNumbers;

    public XDMScopeInfo(Collection<XDMDimensionFilterItem> filters) {
        this.filters = filters;
    }

    public Collection<XDMDimensionFilterItem> getXdmFilters() {
        return filters;
    }

    /**
     * Stores the number in this class's own field, which only getModelNum reads.
     */
    @Override
    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getModelNum() {
        return modelNum;
    }

    public Long getExtendsmodelId() {
        return extendsmodelId;
    }

    public void setExtendsmodelId(Long extendsmodelId) {
        this.extendsmodelId = extendsmodelId;
    }

    public void setExtendsmodelNumber(String extendsmodelNumber) {
        this.extendsmodelNumber = extendsmodelNumber;
    }

    public String getExtendsmodelNumber() {
        return extendsmodelNumber;
    }

    public void setExtendNumbers(Set<String> extendNumbers) {
        this.extendNumbers = extendNumbers;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("XDMScopeInfo{");
        StringJoiner sj = new StringJoiner(",");
        if (filters != null) {
            // Each filter renders as name.condition:values, with the values shown through their
            // list's toString.
            filters.forEach(f -> sj.add(String.format("%s.%s:%s", f.getName(), f.getCondition(), String.join(",", f.getValues().toString()))));
        }
        sb.append(sj).append('}');
        return sb.toString();
    }

    public XDMScopeInfo() {
        this.filters = new ArrayList<>();
    }

    /***
     * @param datamodelNum 模型
     * @param anys       XDMScope,ScopeInfo,ScriptMember
     */
    public static XDMScopeInfo create(Long datamodelId, String datamodelNum, Set<String> extendNumbers, Object... anys) {
        // Id and number are set before XDMScope runs, so any ScopeInfo argument can be checked
        // against the model's dimensions.
        XDMScopeInfo newXDMScopeInfo = new XDMScopeInfo();
        newXDMScopeInfo.setExtendsmodelId(datamodelId);
        newXDMScopeInfo.setExtendsmodelNumber(datamodelNum);
        newXDMScopeInfo.XDMScope(datamodelNum, extendNumbers, anys);
        return newXDMScopeInfo;
    }

    /***
     * @param datamodelNum  拓展模型编号
     * @param anys          XDMScope,ScopeInfo,ScriptMember
     */
    public void XDMScope(String datamodelNum, Set<String> extendNumbers, Object... anys) {
        Map<String, Set<Object>> tempInMap = new HashMap<>(16);
        Map<String, Set<Object>> tempLikeMap = new HashMap<>(16);
        Map<String, Set<Object>> tempDimMap = new HashMap<>(16);
        List<XDMDimensionFilterItem> tempFilter = new ArrayList<>(10);
        Boolean isExceptFlag = Boolean.FALSE;
        // A null model number fails at once; extension numbers are stored even when they are null.
        if (datamodelNum != null) {// 传入取域
            setExtendsmodelNumber(datamodelNum);
            setExtendNumbers(extendNumbers);
        } else {
            throw new BizRuleException(ResManager.loadKDString("获取拓展模型失败", "ScriptMemberExtDimensionNode_5", "fi-bcm-computing", new Object[0]));
        }
        // A null varargs array leaves an empty filter list and replaces any earlier filters.
        if (anys == null) {
            this.filters = tempFilter;
            return;
        }

        // A lone array argument is wrapped again; merge reaches it through its Object[] branch and
        // recurses, so nested arrays are flattened either way.
        if (anys.length == 1 && anys[0] instanceof Object[]) {
            Object items = anys[0];
            merge(new Object[]{items}, tempInMap, tempLikeMap, tempDimMap, tempFilter, isExceptFlag, datamodelNum, extendNumbers);
        } else {
            merge(anys, tempInMap, tempLikeMap, tempDimMap, tempFilter, isExceptFlag, datamodelNum, extendNumbers);
        }

        // Comparison filters from mergeWithXDMScopeInfo already sit at the front of tempFilter.
        // The in, dimension-in and like filters follow, one per field per map, so a field found in
        // both the in map and the dimension map gets two separate in filters.
        creatXDMFilter(IN, tempInMap, tempFilter);
        creatXDMFilter(IN, tempDimMap, tempFilter);
        creatXDMFilter(LIKE, tempLikeMap, tempFilter);
        this.filters = tempFilter;
    }

    /**
     * Values are copied out of each set into a new list, keeping first-seen order with duplicates
     * removed.
     */
    private void creatXDMFilter(String condition, Map<String, Set<Object>> tempMap, List<XDMDimensionFilterItem> tempFilter) {
        for (Map.Entry<String, Set<Object>> entry : tempMap.entrySet()) {
            String key = entry.getKey();
            tempFilter.add(new XDMDimensionFilterItem(key, condition, entry.getValue() == null ? null : new ArrayList<Object>(entry.getValue())));
        }
    }

    /**
     * The maps and list are shared across the whole recursion, so values from every argument build
     * up together; isExceptFlag only affects mergeWithXDMScopeInfo.
     */
    private void merge(Object[] anys, Map<String, Set<Object>> tempInMap, Map<String, Set<Object>> tempLikeMap, Map<String, Set<Object>> tempDimMap, List<XDMDimensionFilterItem> tempFilter, Boolean isExceptFlag, String datamodelNum, Set<String> extendNumbers) {
        for (Object any : anys) {
            // 支持XDMScope 与 ScopeInfo的结合
            if (any instanceof XDMScopeInfo) {

                // 对于一个取值任务/一个xdmscripthandler， 只支持同时取一个拓展模型的数据
                if (((XDMScopeInfo) any).extendsmodelNumber != null) {
                    // A nested scope without a model number is accepted; one with a different
                    // number stops the whole merge.
                    if (!datamodelNum.equals(((XDMScopeInfo) any).extendsmodelNumber)) {
                        throw new BizRuleException(ResManager.loadKDString("XDMScope的所有字段条件只能来源于同一个拓展数据模型", "ScriptMemberExtDimensionNode_8",
                                "fi-bcm-computing", new Object[0]));
                    }
                }
                mergeWithXDMScopeInfo(tempInMap, tempLikeMap, any, tempFilter, isExceptFlag, datamodelNum, extendNumbers);
            } else if (any instanceof ScopeInfo) {
                mergeWithScopeInfo(tempDimMap, any);
            } else if (any instanceof ScriptMember) {
                mergeWithScriptMember(tempDimMap, any);
            } else if (any instanceof Object[]) {
                merge((Object[]) any, tempInMap, tempLikeMap, tempDimMap, tempFilter, isExceptFlag, datamodelNum, extendNumbers);
            } else {
                // A null argument also ends here, with null reported as its type.
                throw new BizRuleException(String.format(ResManager.loadKDString("构造维度过滤条件时，使用了无法识别的类型：%s",
                        "ScopeInfo_0", "fi-bcm-computing", new Object[0]),
                        any == null ? null : any.getClass()));
            }
        }
    }

    private void mergeWithScopeInfo(Map<String, Set<Object>> tempMap, Object any) {
        // Runs one query for each ScopeInfo argument and reads the extension model's configured
        // dimension numbers in sequence order.
        DynamicObjectCollection extmodelDims = QueryServiceHelper.query("bcm_extmodeldim", "id,extmodelid,dimension.number,sequence",
                new QFilter[]{new QFilter("extmodelid", "=", extendsmodelId)}, "sequence");
        List<String> dimSelects = extmodelDims.stream().map(extmodelDim -> extmodelDim.getString("dimension.number")).collect(Collectors.toList());
        // The audit trail dimension is allowed even when the model does not list it.
        if (!dimSelects.contains(DimTypesEnum.AUDITTRIAL.getNumber())) {
            dimSelects.add(DimTypesEnum.AUDITTRIAL.getNumber());
        }

        for (DimensionFilterItem filter : ((ScopeInfo) any).getFilters()) {
            String dimName = filter.getName();
            // Fields outside the model's dimensions still pass when they are in
            // BizRuleConstant.ExecuteDims; otherwise the error names the field and the model
            // number.
            if (!dimSelects.contains(dimName) && !BizRuleConstant.ExecuteDims.contains(dimName)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型",
                        "ScriptMemberExtDimensionNode_1", "fi-bcm-computing", new Object[0]),
                        dimName, extendsmodelNumber));
            }

            List<String> values = filter.getValues();
            Set<Object> members = tempMap.get(dimName);
            // Values for a dimension repeated across scopes are unioned, e.g. org [A,B] and then
            // org [B,C] give [A,B,C].
            if (members == null) {
                tempMap.put(dimName, new LinkedHashSet<>(values));
            } else {
                members.addAll(values);
            }
        }
    }

    private void mergeWithScriptMember(Map<String, Set<Object>> tempMap, Object any) {

        // Groups each member number under its dimension's number, so two members of one dimension
        // end up in one in filter.
        Set<Object> members = tempMap.computeIfAbsent(((ScriptMember) any).getDimension().getNumber(), k -> new LinkedHashSet<>(16));
        members.add(((ScriptMember) any).getNumber());
    }

    private void mergeWithXDMScopeInfo(Map<String, Set<Object>> tempInMap, Map<String, Set<Object>> tempLikeMap,
                                       Object any, List<XDMDimensionFilterItem> tempFilter, Boolean isExceptFlag, String datamodelNum, Set<String> extendNumbers) {
        for (XDMDimensionFilterItem filter : ((XDMScopeInfo) any).getXdmFilters()) {
            String dimName = filter.getName();

            List<Object> values = filter.getValues();
            // In and like values are pooled per field; every other condition skips the maps and
            // becomes its own filter, one for each source filter.
            if (IN.equals(filter.getCondition())) {
                Set<Object> members = tempInMap.get(dimName);
                if (members == null) {
                    tempInMap.put(dimName, new LinkedHashSet<>(values));
                } else {
                    members.addAll(values);
                }
            } else if (LIKE.equals(filter.getCondition())) {
                Set<Object> members = tempLikeMap.get(dimName);
                if (members == null) {
                    tempLikeMap.put(dimName, new LinkedHashSet<>(values));
                } else {
                    members.addAll(values);
                }
            } else {
                //for except
                String condition = filter.getCondition();
                // Under except, each comparison is replaced by its complement, e.g. > becomes <=
                // and is null becomes is not null; any other condition is kept unchanged.
                if (isExceptFlag) {
                    if (">".equals(condition)) {
                        condition = "<=";
                    } else if ("<".equals(condition)) {
                        condition = ">=";
                    } else if (">=".equals(condition)) {
                        condition = "<";
                    } else if ("<=".equals(condition)) {
                        condition = ">";
                    } else if ("=".equals(condition)) {
                        condition = "!=";
                    } else if ("is null".equals(condition)) {
                        condition = "is not null";
                    } else if ("is not null".equals(condition)) {
                        condition = "is null";
                    }
                }
                tempFilter.add(new XDMDimensionFilterItem(dimName, condition, values == null ? null : new ArrayList<Object>(values)));
            }
        }
    }

    @Override
    public ScopeInfo except(Object... anys) {

        Map<String, Set<Object>> tempInMap = new HashMap<>(16);
        Map<String, Set<Object>> tempLikeMap = new HashMap<>(16);
        Map<String, Set<Object>> tempDimMap = new HashMap<>(16);
        List<XDMDimensionFilterItem> tempFilter = new ArrayList<>(10);
        Boolean isExceptFlag = Boolean.TRUE;

        // Unwraps the arguments the same way XDMScope does, but here anys must be non-null and the
        // model number comes from this scope.
        if (anys.length == 1 && anys[0] instanceof Object[]) {
            Object items = anys[0];
            merge(new Object[]{items}, tempInMap, tempLikeMap, tempDimMap, tempFilter, isExceptFlag, extendsmodelNumber, extendNumbers);
        } else {
            merge(anys, tempInMap, tempLikeMap, tempDimMap, tempFilter, isExceptFlag, extendsmodelNumber, extendNumbers);
        }

        // These calls write straight into this.filters, so the dimension-map call can see the not
        // in filters added by the first call; those are never matched as in filters.
        creatExceptFilter(NOTIN, tempInMap);
        creatExceptFilter(NOTIN, tempDimMap);
        creatExceptFilter(NOTLIKE, tempLikeMap);

        // Inverted comparison filters go after the not in and not like filters.
        this.filters.addAll(tempFilter);

        // The returned scope shares this scope's filter collection, so this scope is narrowed as
        // well.
        XDMScopeInfo xdmScopeInfo = new XDMScopeInfo(filters);
        xdmScopeInfo.setExtendsmodelNumber(this.extendsmodelNumber);
        xdmScopeInfo.setExtendNumbers(this.extendNumbers);

        return xdmScopeInfo;
    }

    private void creatExceptFilter(String condition, Map<String, Set<Object>> tempMap) {
        for (Map.Entry<String, Set<Object>> filter : tempMap.entrySet()) {

            XDMDimensionFilterItem inFilter = null;
            // A null value set gives a filter with null values and skips trimming any in filter.
            if (filter.getValue() == null) {
                XDMDimensionFilterItem item = new XDMDimensionFilterItem(filter.getKey(), condition, null);
                this.filters.add(item);
                continue;
            }
            Set<Object> src = new LinkedHashSet<>(filter.getValue());

            // a "not in" on a field that already has an "in" filter just removes the values from it
            for (XDMDimensionFilterItem in : this.getXdmFilters()) {
                // Only the first in filter on the same field is trimmed; e.g. in [A,B,C] with not
                // in [B] becomes in [A,C], and no not in filter is added. Removing every value
                // leaves an in filter with an empty list. Not like never trims, because only not
                // in matches here.
                if (in.getName().equals(filter.getKey()) && NOTIN.equals(condition) && IN.equals(in.getCondition())) {
                    inFilter = in;
                    Set<Object> tar = new LinkedHashSet<>(in.getValues());
                    tar.removeAll(src);
                    inFilter.setValues(new ArrayList<>(tar));
                    in.setValues(new ArrayList<>(tar));
                    break;
                }
            }

            // When no in filter matched, the field gets its own not in or not like filter carrying
            // the excluded values.
            if (inFilter == null) {
                String key = filter.getKey();
                XDMDimensionFilterItem item = new XDMDimensionFilterItem(key, condition, new ArrayList<>(src));
                this.filters.add(item);
            }
        }
    }
}
