/*
 * Holds the runtime state of one business-rule run for scripts: the OLAP connection, the outline,
 * the common parameters and two stacks, one of scopes and one of rounding precisions. The
 * constructor turns the background parameters into a global scope at the bottom of the scope
 * stack. Script functions then push and pop scopes and precisions, and getRuntimeScope merges the
 * stack with a local scope into the filters a calculation uses. __getUndefinedProperty resolves
 * dimension names used as script properties into members and caches them per model. The verify
 * methods reject scopes that redefine background members, and runs for which the verify service
 * refuses execution.
 */
package kd.fi.bcm.computing;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.properties.IProperty;
import kd.fi.bcm.fel.common.StringUtils;

@KSObject
public class ComputingContext implements ScriptObject {
    private final OlapConnection olapConnection;
    private final IOutline outline;
    /**
     * Same map as commParam.getParams(), keyed by dimension number; p1 is used as the member id
     * and p2 as the member number.
     */
    private final Map<String, Pair<Long, String>> scopeItems;
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ComputingContext.class);

    /**
     * When the parameters exist, the constructor pushes the global scope as the bottom element,
     * and popScope never removes it.
     */
    private final Stack<ScopeInfo> scopeStack = new Stack<>();
    /**
     * The top element is the number of decimal places used by joinRound and executeRound; an empty
     * stack means no rounding.
     */
    private final Stack<Integer> precisionStack = new Stack<>();

    //关于如何增加成员属性, 参考initProperties()
    private static final Map<String, IProperty> properties = new HashMap();
    /**
     * Keys are "modelNum|dimNumber"; an UnspecifiedDimension value records that the name resolved
     * to nothing, so the lookup is not repeated.
     */
    private final Map<String, Object> cache = new HashMap<>();
    /**
     * Set from the parameters in the constructor and overwritten on every getRuntimeScope call
     * with the first value of the year filter; runtime_Period follows the same rule for the period
     * filter.
     */
    private String runtime_Fy;
    private String runtime_Period;
    /**
     * When true, checkHasModifiedGlobalScopeInfo and verifyCanExecuteRule return without checking.
     */
    private boolean isIgnoreVerify = false;
    /**
     * Numbers of the bcm_structofextend records of this model, loaded once by the constructor.
     */
    private Set<String> extendNumbers;

    private final BizRuleExecParam.BizRuleExecCommonParam commParam;


    /**
     * Instances should be built here rather than with new, so that AuditLogHelper receives the
     * constructor's types and arguments alongside the instance and returns the object callers use.
     */
    public static ComputingContext create(OlapConnection olapConnection, IOutline outline, BizRuleExecParam.BizRuleExecCommonParam commParam) {
        return AuditLogHelper.proxyWithAuditEvent(new ComputingContext(olapConnection, outline, commParam),
                new Class[]{OlapConnection.class, IOutline.class, BizRuleExecParam.BizRuleExecCommonParam.class},
                new Object[]{olapConnection, outline, commParam});
    }

    public ComputingContext(OlapConnection olapConnection, IOutline outline, BizRuleExecParam.BizRuleExecCommonParam commParam) {
        this.olapConnection = olapConnection;
        this.outline = outline;
        // commParam must not be null, because its parameters are read before anything else.
        this.scopeItems = commParam.getParams();
        this.commParam = commParam;

        // Without parameters no global scope is pushed, so the scope stack starts empty.
        if (this.scopeItems != null) {
            ScopeInfo globalScope = new ScopeInfo();
            scopeItems.forEach((key, value) -> {
                // Each background dimension becomes a filter with one value, its member number.
                globalScope.getFilters().add(new DimensionFilterItem(key, Lists.newArrayList(value.p2)));

                if (DimTypesEnum.YEAR.getNumber().equals(key)) {
                    runtime_Fy = value.p2;
                }
                else if (DimTypesEnum.PERIOD.getNumber().equals(key)) {
                    runtime_Period = value.p2;
                }
            });
            // External parameters are added after the background ones, each keeping all the
            // members of its array as filter values.
            commParam.getExternalCommParams().forEach((key, value) -> globalScope.getFilters().add(new DimensionFilterItem(key, Lists.newArrayList(value))));
            scopeStack.push(globalScope);
        }
        // Runs even when there are no parameters, using the outline's model number.
        this.extendNumbers = getExtendNumbersByModel(this.getOutline().getModelNum());

    }

    private Set<String> getExtendNumbersByModel(String modelNum) {
        QFilter qf = new QFilter("model.number", "=", modelNum);
        return BusinessDataServiceHelper.loadFromCache("bcm_structofextend", "number", qf.toArray()).values().stream().map(dyo -> dyo.getString("number")).collect(Collectors.toSet());
    }

    /**
     * 通知引擎忽略规则限定维度过严问题, 仅规则运行屏蔽
     *
     * @param v true/false
     */
    public void ignoreVerify(boolean v) {
        isIgnoreVerify = v;
    }


    public boolean isIgnoreVerify() { return isIgnoreVerify; }


    /**
     * Both are filled on the first call to __getUndefinedProperty and reused afterwards.
     */
    private Map<String, String> shortNumber2NumberMap = null;
    private Set<String> numberSet = null;

    static {
        // Fills the static properties map once per class load, before any instance resolves a
        // property.
        initProperties();
    }


    /**
     * The name is accepted as a full dimension number or mapped from a short number, and anything
     * else throws. The cache is checked first; then one of the six context dimensions from
     * initProperties is resolved; then EntityView is answered with the cslscheme property of the
     * background entity. Example: a short number that maps to the entity dimension returns the
     * entity member, and a second call returns it from the cache.
     */
    public Object __getUndefinedProperty(String propertyName) {
        if (null == propertyName || propertyName.isEmpty())
            throw new BizRuleException(new UnsupportedOperationException(String.format("ctx not supported property [%s] operate", propertyName)));
        if (shortNumber2NumberMap == null) {
            shortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(this.outline.getModelNum());
            numberSet = new HashSet<>(shortNumber2NumberMap.values());
            // EntityView is not a dimension number but must pass the name check to reach its own
            // branch below.
            numberSet.add("EntityView");
        }
        String number;
        if (numberSet.contains(propertyName)) {
            number = propertyName;
        } else {
            number = shortNumber2NumberMap.get(propertyName);
            if (number == null) {
                throw new BizRuleException(new UnsupportedOperationException(String.format("ctx not supported property [%s] operate", propertyName)));
            }
        }
        String cacheKey = String.format("%s|%s", this.outline.getModelNum(), number);
        Object v = cache.get(cacheKey);

        if (null != v) {
            // The sentinel stands for an earlier null result, so null is returned without
            // resolving again.
            if (v instanceof UnspecifiedDimension) {
                return null;
            }
            return v;
        }

        IProperty p = properties.get(number);
        if (null != p) {
            v = p.get(number, this.commParam, outline, olapConnection);
            // A null from the property is cached as the sentinel, so a missing member costs one
            // lookup per context.
            if (v == null) {
                cache.put(cacheKey, UnspecifiedDimension.instance);
                return null;
            }
            cache.put(cacheKey, v);
            return v;
        }
        if ("EntityView".equals(number)) {
            Pair<Long, String> entityPair = this.commParam.getDimMemberPair(DimTypesEnum.ENTITY.getNumber());
            // When the background has no entity, the method returns null without caching, so a
            // later call tries again.
            if (entityPair != null) {
                IDNumberTreeNode entity = MemberReader.findEntityMemberById(outline.getModelNum(), entityPair.p1);
                // The reader's not-found marker is compared by identity.
                if (entity != IDNumberTreeNode.NotFoundTreeNode) {
                    v = entity.getProperty("cslscheme");
                    cache.put(cacheKey, v);
                    return v;
                }
                return null;
            }
        } else {
            // Valid dimension names with no property and no special handling always resolve to
            // null from here on.
            cache.put(cacheKey, UnspecifiedDimension.instance);
        }

        return null;
    }

    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public IOutline getOutline() {
        return outline;
    }

    public Map<String, Pair<Long, String>> getScopeItems() {
        return scopeItems;
    }

    public void pushScope(ScopeInfo scope) {
        scopeStack.push(scope);
    }

    /**
     * Refuses to pop the last element, so an extra end marker in a script throws instead of
     * removing the global scope.
     */
    public void popScope() {
        if (scopeStack.size() <= 1) {
            throw new BizRuleException(new RuntimeException("endFix flag is not compared ."));
        }
        scopeStack.pop();
    }

    /**
     * An empty argument takes the scale configured for the background scenario and currency in
     * bcm_scenemembertree, falling back to 2 when no scale is found. This reads the scene and
     * currency ids from scopeItems. A numeric argument is parsed and capped at 15, so "20" pushes
     * 15 and "abc" throws.
     */
    public void pushPrecision(String precisionStr) {
        Integer precision = 2;
        if (StringUtils.isEmpty(precisionStr)) {
            // round(value) 根据场景小数配置取舍
            String selectFields = "scaleentry.scale as scale";
            QFilter qFilter = new QFilter("id", "=", scopeItems.get(PresetConstant.SCENE_DIM).p1);
            qFilter.and("scaleentry.currency", "=", scopeItems.get(PresetConstant.CURRENCY_DIM).p1);
            DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, qFilter.toArray());
            if (dimObj != null && dimObj.get("scale") != null) {
                precision = dimObj.getInt("scale");
            }
        } else {
            try {
                precision = Integer.parseInt(precisionStr);
                // 最多支持15位小数
                if (precision > 15) {
                    precision = 15;
                }
            } catch (NumberFormatException e) {
                throw new BizRuleException(new RuntimeException("round(precision) is not int .", e));
            }
        }
        precisionStack.push(precision);
    }

    /**
     * Each pop must match an earlier pushPrecision; popping an empty stack throws.
     */
    public void popPrecision() {
        if (precisionStack.size() <= 0) {
            throw new BizRuleException(new RuntimeException(ResManager.loadKDString("endRound()未找到与之对应的round()函数",
                    "ComputingContext_3", "fi-bcm-computing", new Object[0])));
        }
        precisionStack.pop();
    }


    /**
     * 处理round函数保证计算精度
     */
    public String joinRound(String expression) {
        // Wraps the text using only the innermost precision; for example, "a+b" with 4 on top
        // becomes "round(a+b,4)".
        if (!precisionStack.empty()) {
            // round函数保证计算精度
            return "round(" + expression + "," + precisionStack.peek() + ")";
        } else {
            return expression;
        }
    }


    /**
     * 处理round函数,按照小数位数保留
     */
    public Object executeRound(Object value) {
        if (value instanceof Number) {
            if (!precisionStack.empty()) {
                // Goes through toString so that a double such as 2.345 becomes exactly 2.345,
                // which rounds half-up to 2.35 with a precision of 2. Values that are not numbers,
                // or any value when the stack is empty, come back unchanged.
                return new BigDecimal(value.toString()).setScale(precisionStack.peek(), BigDecimal.ROUND_HALF_UP);
            }
        }
        return value;
    }

    /**
     * XDMScopeInfo scopes are used as given, with no merging, exclusion or process mapping.
     */
    public ScopeInfo getRuntimeScope(ScopeInfo info) {
        if (info instanceof XDMScopeInfo) {
            return info;
        }
        List<ScopeInfo> scopes = new ArrayList<>(this.scopeStack);
        if (null != info) {
            scopes.add(info);
        }
        // After reversing, the local scope comes first, then the stack from top to bottom, so the
        // global scope is last in the array passed to mergeReduce.
        Collections.reverse(scopes);

        ScopeInfo runtimeScope = ScopeInfo.mergeReduce(scopes.toArray(new ScopeInfo[0]));
        // Side effect: every call updates the runtime year and period that getRuntimeFy and
        // getRuntimePeriod report.
        runtimeScope.getFilters().forEach(f -> {
            if (DimTypesEnum.YEAR.getNumber().equals(f.getName())) {
                runtime_Fy = f.getValues().get(0);
            } else if (DimTypesEnum.PERIOD.getNumber().equals(f.getName())) {
                runtime_Period = f.getValues().get(0);
            }
        });

        // 全局执行范围+运行时得范围排除后得执行范围
        if (null != info && !info.getExcludeFilterSet().isEmpty()) {
            // Dimensions named in the local scope's exclude set are dropped from the merged
            // result, including ones that come from the global scope.
            runtimeScope.getFilters().removeIf(df -> info.getExcludeFilterSet().contains(df.getName()));
        }

        // Must run before the EIRpt/ERAdj mapping below, because that mapping changes the process
        // values this step inspects.
        handleRelaWithParentProcess(runtimeScope);
        // 执行范围 EIRpt->IRpt, ERAdj->RAdj;
        for (DimensionFilterItem item : runtimeScope.getFilters()) {
            if (PresetConstant.PROCESS_DIM.equals(item.getName())) {
                // Only the first process filter is rewritten, and its list is changed in place.
                item.getValues().replaceAll(e -> "EIRpt".equals(e) ? "IRpt" : "ERAdj".equals(e) ? "RAdj" : e);
                break;
            }
        }

        return runtimeScope;
    }

    /**
     * Works only when a process value is a related-party process and the scope has entities. It
     * edits the entity filter's list in place, adding virtual entities. Case one is a single
     * entity equal to the background entity: its virtual entity is added, and the entity itself is
     * removed when every process is related-party, so [E1] becomes [virtual of E1]. Case two
     * covers all other entity lists: the listed entities in the same model and consolidation
     * scheme as the background entity are loaded, and each one's virtual entity is added once.
     */
    private void handleRelaWithParentProcess(ScopeInfo scopeInfo) {
        boolean hasRelaProcess = scopeInfo.getFilters().stream().anyMatch(p -> p.getName().equals(PresetConstant.PROCESS_DIM) && p.getValues().stream().anyMatch(OrgRelaProcessMembPool::isRelaProcess));
        List<String> entities = null;
        List<String> process = null;
        for (DimensionFilterItem f : scopeInfo.getFilters()) {
            if (PresetConstant.ENTITY_DIM.equals(f.getName())) {
                entities = f.getValues();
            } else if (PresetConstant.PROCESS_DIM.equals(f.getName())) {
                process = f.getValues();
            }
        }

        if (hasRelaProcess && entities != null && !entities.isEmpty()) {
            Pair<Long, String> entity = this.getScopeItems().get(PresetConstant.ENTITY_DIM);
            if (null != entity && process != null) {
                boolean isAllRelaProcess = process.stream().allMatch(OrgRelaProcessMembPool::isRelaProcess);
                //若执行范围的实体为全局执行范围
                if (entities.size() == 1 && entities.get(0).equals(entity.p2)) {
                    // 取其虚拟的关联实体
                    entities.add(MemberReader.findEntityMemberById(outline.getModelNum(), entity.p1).getVirtualEntity());
                    if (isAllRelaProcess) {
                        entities.remove(entity.p2);
                    }
                } else {
                    // The consolidation scheme of the background entity limits case two to
                    // entities in that scheme.
                    long cslSchemeId = BusinessDataServiceHelper.loadSingleFromCache(entity.p1, "bcm_entitymembertree", "cslscheme.id")
                            .getLong("cslscheme.id");
                    // 同一合并方案下,所有同父实体
                    QFBuilder qf = new QFBuilder();
                    qf.add("number", "in", entities);
                    qf.add("model.id", "=", MemberReader.findModelIdByNum(outline.getModelNum()));
                    qf.add("cslscheme.id", "=", cslSchemeId);
                    Collection<DynamicObject> dynas = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number", qf.toArray()).values();
                    for (DynamicObject dy : dynas) {
                        // 取其虚拟的关联实体
                        String vt = MemberReader.findEntityMemberById(outline.getModelNum(), dy.getLong("id")).getVirtualEntity();
                        if (!entities.contains(vt)) {
                            entities.add(vt);
                        }
                        // Removing the real entity leaves only virtual entities when no ordinary
                        // process is in scope.
                        if (isAllRelaProcess) {
                            entities.remove(dy.getString("number"));
                        }
                    }
                }
            }
        }
        // The scope is considered unlimited only with no entities and with neither a year filter
        // nor a period filter; this logs an error and does not throw.
        boolean filterIsEmpty = (entities == null || entities.isEmpty())
                && scopeInfo.getFilters().stream().noneMatch(p -> p.getName().equals(PresetConstant.FY_DIM))
                && scopeInfo.getFilters().stream().noneMatch(p -> p.getName().equals(PresetConstant.PERIOD_DIM));
        if (filterIsEmpty) {// 维度无实体且无时间维，打印日志
            log.error(ThrowableHelper.generatekernelMessageInfo(new RuntimeException("Scope not limit Entity." + scopeInfo), 50));
        }
    }

    public String getRuntimeFy() {
        return runtime_Fy;
    }

    public String getRuntimePeriod() {
        return runtime_Period;
    }

    /**
     * Sentinel stored in the cache, because a cached null cannot be told apart from a missing
     * entry.
     */
    private static class UnspecifiedDimension {
        public static final UnspecifiedDimension instance = new UnspecifiedDimension();
    }

    /**
     * Registers one property for each of the entity, currency, year, period, process and scenario
     * dimensions, pairing the dimension with the member tree entity its ids are looked up in.
     */
    private static void initProperties() {
        @SuppressWarnings("all")
        Pair<DimTypesEnum, String>[] ctxDims = new Pair[]{
                Pair.onePair(DimTypesEnum.ENTITY, "bcm_entitymembertree"),
                Pair.onePair(DimTypesEnum.CURRENCY, "bcm_currencymembertree"),
                Pair.onePair(DimTypesEnum.YEAR, "bcm_fymembertree"),
                Pair.onePair(DimTypesEnum.PERIOD, "bcm_periodmembertree"),
                Pair.onePair(DimTypesEnum.PROCESS, "bcm_processmembertree"),
                Pair.onePair(DimTypesEnum.SCENARIO, "bcm_scenemembertree")
        };
        for (Pair<DimTypesEnum, String> ctxDim : ctxDims) {
            String dimNumber = ctxDim.p1.getNumber();
            // Uses the member id from the common params if present. Otherwise it uses a single
            // external member, looked up in its own dimension, when the external params are keyed
            // by the dimension number. Everything else returns null.
            IProperty p = (n, commParams, otl, ole) -> {
                Pair<Long, String> v = commParams.getDimMemberPair(dimNumber);
                if (null != v) {
                    Long id = v.p1;
                    IDNumberTreeNode node = MemberReader.findMemberById(otl.getModelNum(), ctxDim.p2, id);
                    if (null != node) {
                        return ScriptMember.create(node.getNumber(), ScriptDimension.create(dimNumber, ole, otl), id);
                    }
                } else if (commParams.getExternalCommParams().containsKey(n)) {
                    String[] members = commParams.getExternalCommParams().get(n);
                    if (members.length == 1) {
                        IDNumberTreeNode node = MemberReader.findMemberByNumber(otl.getModelNum(), dimNumber, members[0]);
                        return ScriptMember.create(members[0], ScriptDimension.create(dimNumber, ole, otl), node.getId());
                    }
                }
                return null;
            };
            // Keyed by the full dimension number, which is the form __getUndefinedProperty has
            // after mapping short numbers.
            properties.put(dimNumber, p);
        }
    }


    /**
     * Each background dimension must appear in the scope with exactly one value. Other dimensions
     * must equal the background member, which for the entity is first turned into its virtual
     * entity when the scope's process is related-party. The process may equal the background
     * member, or both may belong to the EIRpt/IRpt set or to the EAdj/RAdj set. A missing
     * dimension throws a message that uses the resource text for empty.
     */
    public void checkHasModifiedGlobalScopeInfo(ScopeInfo scope) {
        if (isIgnoreVerify) {
            log.error("execute biz rule ignore verify,scope-->" + scope);
            return;
        }
        Map<String, DimensionFilterItem> filterMap = new HashMap<>(scope.getFilters().size());
        for (DimensionFilterItem dimFilter : scope.getFilters()) {
            filterMap.put(dimFilter.getName(), dimFilter);
        }
        // Stays empty unless the scope's process filter holds exactly one value, and an empty
        // value never counts as a related-party process in transRelaMember.
        String localProMember = "";
        DimensionFilterItem dimFilter = filterMap.get(PresetConstant.PROCESS_DIM);
        if (dimFilter != null) {
            localProMember = dimFilter.getValues().size() != 1 ? "" : dimFilter.getValues().get(0);
        }
        for (Map.Entry<String, Pair<Long, String>> e : commParam.getParams().entrySet()) {
            dimFilter = filterMap.get(e.getKey());
            if (dimFilter == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("runs或save函数执行时，在scope中不允许重新定义背景维[%1$s]的成员[%2$s]为[%3$s].",
                        "ComputingContext_0", "fi-bcm-computing", new Object[0]), e.getKey(), e.getValue().p2, ResManager.loadKDString("空", "ComputingContext_1",
                        "fi-bcm-computing", new Object[0])));
            }
            boolean isProcess = dimFilter.getName().equals(PresetConstant.PROCESS_DIM);
            String globalMember = e.getValue().p2;
            String member = dimFilter.getValues().get(0);
            if (dimFilter.getValues().size() != 1
                    || !(isProcess || member.equals(transRelaMember(e.getKey(), globalMember, localProMember)))
                    || (isProcess && !(member.equals(globalMember)
                    || SysMembConstant.EIRptAndIRptSet.containsAll(Arrays.asList(member, globalMember))
                    || SysMembConstant.EAdjAndRAdjSet.containsAll(Arrays.asList(member, globalMember))))) {
                throw new RuntimeException(String.format(ResManager.loadKDString("runs或save函数执行时，在scope中不允许重新定义背景维[%1$s]的成员[%2$s]为[%3$s].",
                        "ComputingContext_0", "fi-bcm-computing", new Object[0]), e.getKey(), e.getValue().p2, Joiner.on(',').join(dimFilter.getValues())));
            }
        }
    }

    /**
     * For the entity dimension under a related-party process, the expected member is the virtual
     * entity of the background entity id, not the given member number.
     */
    private String transRelaMember(String dim, String member, String process) {
        //定义为关联流程执行时，bizrule中全局执行范围的实体成员转为虚拟实体
        if (PresetConstant.ENTITY_DIM.equals(dim) && OrgRelaProcessMembPool.isRelaProcess(process)) {
            return MemberReader.findEntityMemberById(outline.getModelNum(),
                    this.commParam.getParams().get(PresetConstant.ENTITY_DIM).p1).getVirtualEntity();
        }
        return member;
    }

    // 校验当前形态+背景维度是否可以执行业务规则(本位币流程)
    public void verifyCanExecuteRule() {
        // Also returns quietly when any of the entity, year, period, scenario or currency
        // background members is missing. Otherwise it asks
        // OlapDataVerifyServiceHelper.verifyCanExecute by reflection, passing the model number,
        // the entity id, the scenario, year and period ids, and the currency number. It throws
        // when the answer is false.
        if (isIgnoreVerify) {
            return;
        }
        Pair<Long, String> entity = this.getDimMemberPairOnCommParam(PresetConstant.ENTITY_DIM);
        Pair<Long, String> fy = this.getDimMemberPairOnCommParam(PresetConstant.FY_DIM);
        Pair<Long, String> period = this.getDimMemberPairOnCommParam(PresetConstant.PERIOD_DIM);
        Pair<Long, String> scenario = this.getDimMemberPairOnCommParam(PresetConstant.SCENE_DIM);
        Pair<Long, String> currency = this.getDimMemberPairOnCommParam(PresetConstant.CURRENCY_DIM);
        if (null == entity || null == fy || null == period || null == scenario || null == currency) {
            return;
        }
        long entityId = entity.p1;
        // An entity number containing "_" is looked up by the part before the first underscore, so
        // "E01_X" uses the id of E01.
        if (entity.p2.contains("_")) {
            entityId = MemberReader.findEntityMemberByNum(getOutline().getModelNum(), entity.p2.split("_")[0]).getId();
        }
        // Copy of entityId that can be captured by the lambda.
        long entityId2 = entityId;
        // The result is cached in ThreadCache under the five member numbers joined with "|", and
        // the full entity number is used even when the id came from its prefix.
        boolean canExecute = ThreadCache.get(Joiner.on("|").join(entity.p2, fy.p2, period.p2, scenario.p2, currency.p2),
                () -> (Boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper", "verifyCanExecute",
                        new Object[]{this.outline.getModelNum(), entityId2, scenario.p1, fy.p1, period.p1, currency.p2}));
        if (!canExecute) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织[%1$s]在[%2$s]年[%3$s]期[%4$s]情景下的本位币流程已经提交或归档，亦或期间未开启,不能执行业务规则.",
                    "ComputingContext_2", "fi-bcm-computing", new Object[0]), entity.p2, fy.p2, period.p2, scenario.p2));
        }
    }


    @Override
    public String toString() {
        // Shows the scope stack, from the global scope at the bottom to the innermost scope.
        return this.scopeStack.toString();
    }

    public Pair<Long, String> getDimMemberPairOnCommParam(String dimNum) {
        return this.commParam.getDimMemberPair(dimNum);
    }

    /**
     * Returns the live stack, so pushes and pops by callers change what joinRound and executeRound
     * use.
     */
    public Stack<Integer> getPrecisionStack() {
        return precisionStack;
    }

    public Set<String> getExtendNumbers() {
        return extendNumbers;
    }

}
