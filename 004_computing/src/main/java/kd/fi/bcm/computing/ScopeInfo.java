/*
 * Holds a multidimensional data scope as a collection of dimension filters, each a dimension
 * number with its member numbers, and builds, combines and narrows such scopes. Inputs of several
 * shapes (script members, other scopes, strings like dim[m1,m2], lists of outline nodes, nested
 * arrays) are flattened by merge into a map from dimension to member set. scope and except then
 * apply that map to the current filters. scope returns a new object with members unioned per
 * dimension, while except and the non-copying doMergeReduce change filters in place.
 * parserScopeExpr and mergeReduce turn formula WHERE text into a scope and layer it over a base
 * scope, keeping the first filter seen for each dimension.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.computing.datasource.OutlineNode;

public class ScopeInfo {
    /**
     * The no-argument constructor gives a mutable ArrayList, while the other constructor keeps the
     * caller's collection; except and mergeReduceFilter add to it, so it must accept add.
     */
    private final Collection<DimensionFilterItem> filters;
    /**
     * Dimension numbers recorded by exclude; within this class it is read only through its getter.
     */
    private final Set<String> excludeFilterSet = new HashSet<>(1);
    public Set<String> getExcludeFilterSet() {
        return excludeFilterSet;
    }

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MemberReader.class);

    /**
     * Model whose dimension members except reads when it excludes from a dimension that has no
     * filter yet; it stays null until setModelNum is called.
     */
    private String modelNum;

    public ScopeInfo() {
        this.filters = new ArrayList<>();
    }

    public ScopeInfo(Collection<DimensionFilterItem> filters) {
        this.filters = filters;
    }

    public final Collection<DimensionFilterItem> getFilters() {
        return filters;
    }


    @Override
    public String toString() {
        // Renders each filter as name:[v1,v2], joined by commas, e.g.
        // ScopeInfo{org:[1001,1002],acct:[10]}; a null filter collection prints ScopeInfo{}.
        final StringBuilder sb = new StringBuilder("ScopeInfo{");
        StringJoiner sj = new StringJoiner(",");
        if (filters != null) {
            filters.forEach(f -> sj.add(String.format("%s:[%s]", f.getName(), String.join(",", f.getValues()))));
        }
        sb.append(sj).append('}');
        return sb.toString();
    }

    /**
     * 复合类型的交集
     */
    @Deprecated
    private ScopeInfo and(ScopeInfo... scopes) {
        Map<String, Set<String>> tempMap = new HashMap<>();
        for (DimensionFilterItem filter : this.filters) {
            List<String> values = filter.getValues();
            if (!values.isEmpty()) {
                Set<String> filterValues = new HashSet<>(values);
                tempMap.put(filter.getName(), filterValues);
            }
        }
        mergeScope(scopes, tempMap);
        List<DimensionFilterItem> tempFilter = new ArrayList<>(tempMap.size());
        for (Map.Entry<String, Set<String>> entry : tempMap.entrySet()) {
            DimensionFilterItem filterItem = new DimensionFilterItem();
            filterItem.setName(entry.getKey());
            Set<String> values = entry.getValue();
            List<String> newValues = new ArrayList<>();
            values.forEach(e -> {
                if (StringUtils.isNotEmpty(e))
                    newValues.add(e);
            });
            filterItem.addAllValues(newValues);
            tempFilter.add(filterItem);
        }
        return new ScopeInfo(tempFilter);
    }

    /**
     * Adds each filter's values from every given scope into the set held for that dimension name,
     * creating the set on first sight, so a repeated dimension accumulates values instead of
     * replacing them.
     */
    private void mergeScope(ScopeInfo[] scopes, Map<String, Set<String>> tempMap) {
        for (ScopeInfo scope : scopes) {
            for (DimensionFilterItem filter : scope.getFilters()) {
                String dimName = filter.getName();
                Set<String> filterValues = tempMap.get(dimName);
                if (filterValues == null) {
                    filterValues = new HashSet<>();
                }
                filterValues.addAll(filter.getValues());
                tempMap.put(dimName, filterValues);
            }
        }
    }

    /**
     * 入参是成员性质的类型的交集 drawback，key 不可乱 例如ms1 [001,002]; ms2[003,002];
     */
    public ScopeInfo and(Object... anys) {
        // Delegates to scope, so members given for an already filtered dimension are added to that
        // filter's values, and this scope itself is left unchanged.
        return scope(anys);
    }

    /**
     * Returns a new scope. This scope's filters come first in their order, each widened by any
     * members the arguments give for the same dimension, and argument dimensions not yet present
     * follow in hash order. Example: with org:[1001], scope("org[1002]", "acct[10]") gives org
     * holding 1001 and 1002 plus acct:[10]; value order inside a widened filter follows the hash
     * set.
     */
    public ScopeInfo scope(Object... anys) {
        Map<String, Set<String>> tempMap = new HashMap<>(16);

        // A single array argument is rewrapped; merge recurses into nested arrays, so its elements
        // are read the same way as separate arguments.
        if (anys.length == 1 && anys[0] instanceof Object[]) {
            Object items = anys[0];
            merge(new Object[]{items}, tempMap);

        } else {
            merge(anys, tempMap);
        }
        List<DimensionFilterItem> tempFilter = new ArrayList<>(tempMap.size());
        for (DimensionFilterItem filter : this.filters) {
            Set<String> otherFilter = tempMap.get(filter.getName());
            DimensionFilterItem filterItem;
            if (otherFilter == null) {
                filterItem = new DimensionFilterItem(filter.getName(), new ArrayList<>(filter.getValues()));
            } else {
                otherFilter.addAll(filter.getValues());
                filterItem = new DimensionFilterItem(filter.getName(), new ArrayList<>(otherFilter));
                // Removing the consumed dimension keeps the trailing loop from adding it a second
                // time. A later filter of the same name in this scope then finds no entry and is
                // copied unchanged.
                tempMap.remove(filterItem.getName());
            }
            tempFilter.add(filterItem);
        }
        for (Map.Entry<String, Set<String>> entry : tempMap.entrySet()) {
            tempFilter.add(new DimensionFilterItem(entry.getKey(), new ArrayList<>(entry.getValue())));
        }
        return new ScopeInfo(tempFilter);
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    /**
     * Narrows this scope in place and returns it. For each dimension in the arguments, the first
     * filter of that name loses the listed members; if all of them are removed, the filter stays
     * with an empty list. Example: org:[1001,1002,1003] with except("org[1002]") becomes org
     * holding 1001 and 1003.
     */
    public ScopeInfo except(Object... anys) {
        // 成员维度编码 -> 成员编码集合
        Map<String, Set<String>> exceptMap = new HashMap<>(16);
        if (anys.length == 1 && anys[0] instanceof Object[]) {
            Object items = anys[0];
            merge(new Object[]{items}, exceptMap);
        } else {
            merge(anys, exceptMap);
        }
        // 排除求补集
        for (Map.Entry<String, Set<String>> filter : exceptMap.entrySet()) {
            DimensionFilterItem inFilter = null;
            Set<String> src = new HashSet<>(filter.getValue());
            for (DimensionFilterItem in : getFilters()) {
                if (!in.getName().equals(filter.getKey())) {
                    continue;
                }
                inFilter = in;
                Set<String> tar = new HashSet<>(in.getValues());
                // 求补集,目标集合中的元素不在源集合中
                tar.removeAll(src);
                inFilter.setValues(new ArrayList<>(tar));
                in.setValues(new ArrayList<>(tar));
                // Only the first filter with a matching name is narrowed.
                break;
            }
            if (inFilter == null) {
                // 当前where域内没有对应的过滤对象,则直接从维度成员中排除
                Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(filter.getKey(),this.modelNum);
                DimensionFilterItem item = new DimensionFilterItem();
                List<String> values = new ArrayList<>();
                for (IDNumberTreeNode node : nodes) {
                    if (!src.contains(node.getNumber())) {
                        values.add(node.getNumber());
                    }
                }
                // 取全量集合的补集
                item.setName(filter.getKey());
                item.getValues().addAll(values);
                this.filters.add(item);
            }
        }
        return this;
    }

    /**
     * Flattens the arguments into dimension to member-set entries, recursing into arrays. A null
     * or an unsupported type is logged and skipped, so it contributes nothing instead of failing
     * the call.
     */
    private static void merge(Object[] anys, Map<String, Set<String>> tempMap) {
        for (Object any : anys) {
            if (any instanceof ScriptMember) {
                mergeWithScriptMember(tempMap, any);
            } else if (any instanceof ScopeInfo) { // ScopeInfo类型
                mergeWithScopeInfo(tempMap, any);
            } else if (any instanceof String) { // String类型：Model001[1121,1122]
                mergeWithString(tempMap, any);
            } else if (any instanceof List){
                mergeWithList(tempMap, any);
            } else if (any instanceof Object[]) {
                merge((Object[]) any, tempMap);
            } else {
                log.error(String.format(ResManager.loadKDString("构造维度过滤条件时，使用了无法识别的类型：%s", "ScopeInfo_0", "fi-bcm-computing", new Object[0]), any == null ? null : any.getClass()));
            }
        }
    }

    /**
     * Accepts outline nodes and script members directly and recurses into nested arrays and lists.
     * Strings and scopes placed directly in the list are ignored without a log entry, while inside
     * a nested list or array they go through merge.
     */
    private static void mergeWithList(Map<String, Set<String>> tempMap, Object any) {
        for (Object obj : (List<?>) any) {
            if (obj instanceof OutlineNode) {
                Set<String> members = tempMap.computeIfAbsent(((OutlineNode) obj).getDimension(), k -> new HashSet<>(16));
                members.add(((OutlineNode) obj).getNumber());
            } else if (obj instanceof ScriptMember) {
                mergeWithScriptMember(tempMap, obj);
            } else if (obj instanceof Object[]) {
                merge((Object[]) obj, tempMap);
            } else if (obj instanceof List) {
                merge(((List<?>) obj).toArray(), tempMap);
            }
        }
    }

    private static void mergeWithScriptMember(Map<String, Set<String>> tempMap, Object any) {
        // The key is the number of the member's dimension and the value is the member's own
        // number.
        Set<String> members = tempMap.computeIfAbsent(((ScriptMember) any).getDimension().getNumber(), k -> new HashSet<>(16));
        members.add(((ScriptMember) any).getNumber());
    }

    /**
     * Unions each filter's values into the set for its name, copying them into a new set on first
     * sight so the source filter's list is not altered.
     */
    private static void mergeWithScopeInfo(Map<String, Set<String>> tempMap, Object any) {
        for (DimensionFilterItem filter : ((ScopeInfo) any).getFilters()) {
            List<String> values = filter.getValues();
            String dimName = filter.getName();
            Set<String> members = tempMap.get(dimName);
            if (members == null) {
                tempMap.put(dimName, new HashSet<>(values));
            } else {
                members.addAll(values);
            }
        }
    }

    /**
     * @param any String类型：Model001[1121,1122]
     */
    private static void mergeWithString(Map<String, Set<String>> tempMap, Object any) {
        // Uses the first '[' and the first ']', so text after ']' is ignored and a ']' before '['
        // makes substring throw. Members are split on commas without trimming, so "org[1001,
        // 1002]" yields "1001" and " 1002", and empty brackets add an empty string as a member.
        int beforeIndex = ((String) any).indexOf('[');
        int afterIndex = ((String) any).indexOf(']');
        if (beforeIndex >= 0 && afterIndex >= 0) {
            String dimName = ((String) any).substring(0, beforeIndex).trim();
            String subStr = ((String) any).substring(beforeIndex + 1, afterIndex).trim();
            String[] array = subStr.split(",");
            Set<String> members = tempMap.computeIfAbsent(dimName, k -> new HashSet<>(16));
            members.addAll(Arrays.asList(array));
        } else {
            // A string lacking either bracket is rejected, not skipped.
            throw new RuntimeException("the format of string: " + any + " is unSupport");
        }
    }

    /**
     * 是否是聚合范围
     */
    public static boolean instance(Object arg) {
        return arg instanceof ScopeInfo;
    }

    /**
     * <p>创建一个标准的多维范围</p>
     * 条件描述的正确写法为：维度编码[维度成员编码,维度成员编码]</p>
     * 以便系统识别维度，如果有特殊需求，无需遵循上述规则，但不可重复</p>
     *
     * @param scopeInfo String、ScriptMember、ScopeInfo、List 或数组
     * @return ScopeInfo
     * @example： bgItem[1001,1002], acctClass[10,20]
     */
    public static ScopeInfo create(Object... scopeInfo) {
        // Starting from an empty scope makes the result just the per-dimension union of the
        // arguments.
        ScopeInfo newScopeInfo = new ScopeInfo();
        newScopeInfo = newScopeInfo.scope(scopeInfo);
        return newScopeInfo;
    }

    /**
     * Builds a new scope by taking filters from the scopes in order, keeping only the first filter
     * seen for each dimension; e.g. org:[1001], then org:[2001] with acct:[10], gives org:[1001]
     * and acct:[10].
     */
    public static ScopeInfo mergeReduce(ScopeInfo... infos) {
        ScopeInfo newScope = new ScopeInfo();
        for (ScopeInfo s : infos) {
            mergeReduceFilter(newScope, s);
        }
        return newScope;
    }

    /**
     * <p>规约聚合范围,如果维度在一个Scope中存在，以原有的为准,而在其他despScope中存在，作为新条件添加到集合内, 永不相交</p>
     *
     * <p>despScope中有多个维度,但srcScope中只有部分维度,这就会产生不相交问题，该方法用于将两个无交集的集合合并，避免多重过滤条件之间的误差</p>
     *
     * <p>例： org: {s1:1001,s1:1002}, bgItem: {s1:1002,s1:1003}, {desp scope1}</p>
     *
     * <p>      org: {s2:1001,s1:1002}, {desp scope2}</p>
     *
     * <p>      规约后：org: {s1:1001,s1:1002}, bgItem: {s1:1002,s1:1003}</p>
     *
     * @param scope1 原始范围，不新建对象时合并结果存入其中
     * @param scope2 待规约合入的范围
     * @param isReturnNewScope 是否新建对象来保存
     * @return 合并后的范围
     */
    public static ScopeInfo doMergeReduce(ScopeInfo scope1, ScopeInfo scope2, boolean isReturnNewScope) {
        // The new-object branch copies scope1's filters first, so its dimensions win; the other
        // branch appends to scope1's own collection.
        if (isReturnNewScope) {
            ScopeInfo newScope = new ScopeInfo();
            mergeReduceFilter(newScope, scope1);
            mergeReduceFilter(newScope, scope2);
            return newScope;
        } else {
            mergeReduceFilter(scope1, scope2);
            return scope1;
        }
    }

    /**
     * Appends the filters of scope2 whose dimension is absent from scope1, wrapping each in a new
     * filter item with the same values. dimNames is built once before the loop, so if scope2 holds
     * two filters of a new dimension, both are appended.
     */
    private static void mergeReduceFilter(final ScopeInfo scope1, final ScopeInfo scope2) {
        Collection<DimensionFilterItem> filters1 = scope1.getFilters();
        Collection<DimensionFilterItem> filters2 = scope2.getFilters();
        Set<String> dimNames = new HashSet<>(filters1.size());
        filters1.forEach(f -> dimNames.add(f.getName()));
        filters2.forEach(f -> {
            if (!dimNames.contains(f.getName())) {
                filters1.add(new DimensionFilterItem(f.getName(), f.getValues()));
            }
        });
    }

    /**
     * 指定dimNum维度的范围将被排除
     *
     * @param dimNum 维度编码
     */
    public ScopeInfo exclude(String dimNum) {
        // Only records the dimension and returns this for chaining; the filters are left
        // unchanged.
        excludeFilterSet.add(dimNum);
        return this;
    }

    /**
     * 合并多个公式的条件
     * @param scopeExpr 公式的where部分
     * @param baseScope 当前运行环境的维度范围
     * @return 返回合并后的范围
     */
    public static ScopeInfo mergeScope(String scopeExpr, ScopeInfo baseScope, String modelNum){
        ScopeInfo scope1 = parserScopeExpr(scopeExpr, modelNum);
        // The parsed WHERE scope goes first, so for a dimension present in both, the formula's
        // members replace those of the base scope, and base dimensions the formula does not
        // mention are kept.
        return  ScopeInfo.mergeReduce(scope1,baseScope);
    }
    /**
     * 解析公式中的表达式(WHERE部分)，构造成ScopeInfo
     */
    public static ScopeInfo parserScopeExpr(String scopeExpr, String modelNum) {
        // Maps the short dimension numbers used in formulas to the model's full dimension numbers.
        Map<String, String> short2NumMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        // Each comma-separated part names one dimension and one member. An empty expression yields
        // one empty part, which fails the length check below.
        String[] dimMembers = scopeExpr.split(",");
        // 维度编码，维度成员集合

        Map<String, List<String>> map = new HashMap<>(dimMembers.length);
        for (String dimMenber : dimMembers) {
            String[] dimMenberSplit;
            if (dimMenber.contains("@")) {
                dimMenberSplit = dimMenber.split("@");
            } else {
                dimMenberSplit = dimMenber.split("\\.");
            }
            if (dimMenberSplit.length != 2) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("表达式格式有误:%s", "ScopeInfo_1", "fi-bcm-computing", new Object[0]), scopeExpr));
            }
            String key = dimMenberSplit[0].trim();
            List<String> list = new ArrayList<>(1);
            list.add(dimMenberSplit[1].trim());
            // Short dimension numbers are mapped to full numbers; unknown keys are used as given.
            // A later part for the same dimension adds its member to those already listed for that
            // dimension.
            String dimNum = short2NumMap.getOrDefault(key, key);
            map.computeIfAbsent(dimNum, k -> new ArrayList<>(1)).addAll(list);
        }
        ScopeInfo scope = new ScopeInfo();
        // Filters are added in hash-map order, not expression order; e.g.
        // "org.1001,org.1002,acct@10" yields org:[1001,1002] and acct:[10] when neither key is a
        // short number.
        map.entrySet().forEach(e -> scope.getFilters().add(new DimensionFilterItem(e.getKey(), e.getValue())));
        return scope;
    }
}
