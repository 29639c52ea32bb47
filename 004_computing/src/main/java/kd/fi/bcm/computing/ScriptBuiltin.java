/*
 * Exposes the built-in functions that business-rule scripts call against one OLAP model; each
 * instance is bound to an OlapConnection, the script argument map and an IOutline that supplies
 * the model number and the ComputingContext. compute and computeSerial (and xSyn through
 * computeSerial) turn script expressions into ComputingCommandInfo objects filtered by a
 * ScopeInfo; between beginBatch and endBatch they are queued as levels of one BatchCommandInfo
 * that is flushed at 512 levels or on endBatch, otherwise they run at once. eval, evalOld,
 * getCellSet and save build select or save commands whose scope must pin the dimensions they need.
 * Other calls hand off to helpers, remote business services or reflectively loaded classes, while
 * the ScriptCache and dimension maps are static and shared by all instances.
 */
package kd.fi.bcm.computing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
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
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.Level;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.param.ConvertParam;
import kd.fi.bcm.common.msservice.param.MergeControlParam;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.OlapMeasureHandleUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.computing.bizabout.AboutFormulaServer;
import kd.fi.bcm.computing.bizabout.cach.ScriptCache;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.bizrule.formula.BizRuleInvFormulaHelper;
import kd.fi.bcm.computing.bizrule.formula.BizRuleTranslateFormulaHelper;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.ScriptAgg;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptCellSet;
import kd.fi.bcm.computing.member.ScriptMemberPeriodNode;
import kd.fi.bcm.computing.member.ScriptMemberYearNode;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.computing.util.EntityVersioningUtil;
import kd.fi.bcm.computing.util.OlapQueryHelper;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.computing.util.ScriptBuiltinHelper;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

import org.apache.commons.lang3.tuple.Pair;
import org.mozilla.javascript.NativeObject;

/**
 * One instance serves one script run: the three final fields fix the connection, arguments and
 * outline, while batchCommands and beginBatch carry batch state between script calls on that same
 * instance.
 */
public class ScriptBuiltin {

    /**
     * Instance logger used by shareJournal to record share failures; the separate log field below
     * is the one used for ignored-verify warnings.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ScriptBuiltin.class);

    private static final String BCM_COMPUTING = "fi-bcm-computing";

    public static final String tracer_type="olap";
    /**
     * Used as both span type and span name by both executeOlapCommand variants, so every compute
     * execution is traced under this one label.
     */
    public static final String tracer_type_compute="olap-compute";
    public static final String audit_name="olap_cost";
    public static final String tracer_dbroutekey="route";
    public static final String tracer_parameter="parameter";
    public static final String tracer_sql="sql";
    /**
     * 取数和取返回值的最大数
     */
    public static final int cellSet_max_count = 100000;


    /**
     * Every query, save and compute command in this class is executed on this connection.
     */
    private final OlapConnection olapConnection;
    /**
     * Script arguments; getConAttr reads the ComputingContext from key "ctx" and debug/log read
     * the rule id from key "ruleid", so callers must put both before those functions are used.
     */
    private final Map<String, Object> args;
    /**
     * Source of the model number and of the ComputingContext that supplies runtime scope, scope
     * items, rounding and verification checks.
     */
    private final IOutline outline;

    //维度编码
    private static Set<String> dims = Sets.newHashSet(PresetConstant.ENTITY_DIM, PresetConstant.FY_DIM,
            PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM);
    //维度编码=> 维度短编码
    private static Map<String, String> NUM_SHORT_MAP = new HashMap<>(4);
    //维度短编码 => 维度编码
    private static Map<String, String> SHORT_NUM_MAP = new HashMap<>(4);

    /**
     * Static, so every ScriptBuiltin instance shares it: a value stored by setCache in one rule
     * run is returned by getFromCache or loadOrCache in a later run that uses the same key.
     */
    private static ScriptCache cache = new ScriptCache();

    /**
     * Filled only while beginBatch is true; compute and computeSerial add levels, and
     * batchExecuteComputingCommand runs them together and then clears the list.
     */
    private final BatchCommandInfo batchCommands = new BatchCommandInfo();
    /**
     * Toggled only by beginBatch and endBatch; a second beginBatch, or endBatch without
     * beginBatch, throws KDBizException.
     */
    private boolean beginBatch = false;

    //规则内不允许指定的维度
    private static Set<String> ruleDims = Sets.newHashSet(PresetConstant.ENTITY_DIM, PresetConstant.FY_DIM,
            PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM);

    /**
     * Logger used by logIgnoreVerifyCommand to warn when a rule runs with verification ignored.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ScriptBuiltin.class);
    /**
     * When the context process is one of these, copy requires the source entity to be written as
     * parent_child.
     */
    public final static List<String> SPECIAL_PROCESS = Arrays.asList("ADJ", "ARPT", "CADJ", "PRPT", "EJE", "CC", "CCADJ", "CCTotal");
    /**
     * In shareJournal, processes in this set move the target entity id to the parent of the
     * context entity.
     */
    private final static Set<String> PARENT_JOURNAL_BPS = Sets.newHashSet("ADJ", "CADJ", "EJE", "CCADJ");
    /**
     * In shareJournal, processes in this set require the target entity to be a merge node
     * different from the source entity.
     */
    private final static Set<String> MERGE_JOURNAL_BPS = Sets.newHashSet("ERAdj", "RAdj", "DADJ", "DEJE");

    static {
        // Both maps cover exactly the entity, year, period and scenario dimensions; dealDimStr
        // accepts only these, and supplyQueryParams fills exactly these keys, which is what lets
        // getMergeStructInfo read all four without null checks.
        NUM_SHORT_MAP.put(PresetConstant.ENTITY_DIM, DimTypesEnum.ENTITY.getShortNumber());
        NUM_SHORT_MAP.put(PresetConstant.FY_DIM, DimTypesEnum.YEAR.getShortNumber());
        NUM_SHORT_MAP.put(PresetConstant.PERIOD_DIM, DimTypesEnum.PERIOD.getShortNumber());
        NUM_SHORT_MAP.put(PresetConstant.SCENE_DIM, DimTypesEnum.SCENARIO.getShortNumber());

        // Reverse lookup so dealDimStr can accept a short number and store it under the full
        // dimension number.
        SHORT_NUM_MAP.put(DimTypesEnum.ENTITY.getShortNumber(), PresetConstant.ENTITY_DIM);
        SHORT_NUM_MAP.put(DimTypesEnum.YEAR.getShortNumber(), PresetConstant.FY_DIM);
        SHORT_NUM_MAP.put(DimTypesEnum.PERIOD.getShortNumber(), PresetConstant.PERIOD_DIM);
        SHORT_NUM_MAP.put(DimTypesEnum.SCENARIO.getShortNumber(), PresetConstant.SCENE_DIM);
    }

    /**
     * Stores the three collaborators as given; no validation is done here, so a null outline fails
     * only when a function first needs it.
     */
    public ScriptBuiltin(OlapConnection olapConnection, Map<String, Object> args, IOutline outline) {
        this.olapConnection = olapConnection;
        this.args = args;
        this.outline = outline;
    }

    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public IOutline getOutline() {
        return outline;
    }

    /**
     * Lets script code allocate a Java String array of the given size, which the addString
     * overloads then fill slot by slot.
     */
    public String[] createStringArray(int size) {
        return new String[size];
    }

    /**
     * Writes into the given slot; an index outside the array length throws
     * ArrayIndexOutOfBoundsException.
     */
    public void addString(String[] array, int index, String value) {
        array[index] = value;
    }

    /**
     * Stores the dimension's number rather than the object itself, so the array stays a plain
     * string list.
     */
    public void addString(String[] array, int index, ScriptDimension value) {
        array[index] = value.getNumber();
    }

    /**
     * Concatenates the dimension number and member number with no separator; for a dimension
     * numbered "A" and member "B1" the slot becomes "AB1".
     */
    public void addString(String[] array, int index, ScriptMember value) {
        array[index] = value.getDimension().getNumber() + value.getNumber();
    }

    /**
     * The second argument is a regular expression, so characters such as "." or "|" must be
     * escaped by the script to be taken literally.
     */
    public String[] split(String s, String regex) {
        return s.split(regex);
    }

    @SuppressWarnings("unused")
    public Object[] createObjectArray(int size) {
        return new Object[size];
    }

    /**
     * Accepts a ScopeInfo directly or as the first element of an array; any other shape, including
     * a ScopeInfo in a later array slot, yields null.
     */
    public ScopeInfo getScopeInfo(Object params) {
        if (params == null) {
            return null;
        }
        if (params instanceof ScopeInfo) {
            return (ScopeInfo) params;
        }
        if (params.getClass().isArray()) {
            Object[] args = (Object[]) params;
            if (args.length > 0 && (args[0] instanceof ScopeInfo)) {
                return (ScopeInfo) args[0];
            }
        }
        return null;
    }

    /**
     * Normalises a script call's arguments into an array whose first element is the runtime scope
     * from the ComputingContext; a ScopeInfo argument is expanded to its runtime scope and nested
     * arrays or collections are flattened one level.
     */
    @SuppressWarnings("unused")
    public Object[] transParamsWithScope(Object params) {

        // With no arguments the result holds only the runtime scope built from the context alone.
        if (params == null) {
            return new Object[] { this.outline.getComputingContext().getRuntimeScope(null) };
        }

        // A bare ScopeInfo is passed through getRuntimeScope so the context dimensions are added
        // to it.
        if (params instanceof ScopeInfo) {
            return new Object[] { this.outline.getComputingContext().getRuntimeScope((ScopeInfo) params) };
        }

        // Example: [scopeA, [x, y], z] becomes [runtime(scopeA), x, y, z]; flattening goes one
        // level deep only.
        if (params.getClass().isArray()) {
            Object[] args = (Object[]) params;
            List<Object> trans = new ArrayList<Object>(args.length);
            for (Object o : args) {
                if (o instanceof ScopeInfo) {
                    trans.add(this.outline.getComputingContext().getRuntimeScope((ScopeInfo) o));
                    continue;
                }
                // Arrays are spread into the result instead of being added as one element.
                if (o != null && o.getClass().isArray()) {
                    Collections.addAll(trans, (Object[]) o);
                    continue;
                }
                // Collections are spread the same way as arrays.
                if (o instanceof Collection) {
                    trans.addAll((Collection) o);
                    continue;
                }
                trans.add(o);
            }
            // An empty input array yields an empty result; otherwise a context-only runtime scope
            // is put first when the first element is not already a scope.
            if (trans.size() > 0) {
                if (!(trans.get(0) instanceof ScopeInfo)) {
                    trans.add(0, this.outline.getComputingContext().getRuntimeScope(null));
                }
            }
            return trans.toArray();
        }
        // Any other single value is returned after a context-only runtime scope.
        return new Object[] { this.outline.getComputingContext().getRuntimeScope(null), params };
    }

    /**
     * 按表达式逐条计算，每条表达式作为一个独立的层级执行
     * 
     * @param calcMode
     *            计算引擎类型，为空时取fel
     * @param record
     *            计算主维度
     * @param scopeInfo
     *            范围
     * @param expressions
     *            可批量计算多个主成员
     */
    @KSMethod
    public void computeSerial(String calcMode, String record, ScopeInfo scopeInfo, String... expressions) {
        // A null expressions array fails fast with NullPointerException before any context checks
        // run.
        Objects.requireNonNull(expressions);
        // An empty or null engine name falls back to "fel"; the value is not read afterwards, and
        // every item below is built as a FelLambdaExpressionItem.
        calcMode = StringUtils.isEmpty(calcMode) ? "fel" : calcMode;
        ComputingContext computingContext = this.outline.getComputingContext();
        // Both context checks run before any command is built, so a rejected scope or rule leaves
        // the batch untouched.
        computingContext.checkHasModifiedGlobalScopeInfo(scopeInfo);
        computingContext.verifyCanExecuteRule();
        // In batch mode levels go into the shared batchCommands; otherwise a fresh
        // BatchCommandInfo is built and executed at the end of this call.
        BatchCommandInfo commands = beginBatch ? batchCommands : new BatchCommandInfo();
        // 过程成员映射：EIRpt→IRpt，ERAdj→RAdj
        handleProcess(scopeInfo);
        // Resolves the LastPeriod, CurrentPeriod, LastYear and CurrentYear placeholders into
        // concrete members before parsing; compute does not do this step.
        expressions = replaceVirtualMem(expressions);
        ComputingCommandInfo command = null;
        AbstractLambdaExpressionItem item = null;
        // Each expression gets its own command inside its own Level, so the levels are added in
        // expression order and a later expression can read what an earlier one wrote.
        for (String expression : expressions) {
            command = new ComputingCommandInfo();
            command.setFilter((List<DimensionFilterItem>) scopeInfo.getFilters());
            command.setMainDimName(record);
            command.setMainMeaName("FMONEY");
            item = new FelLambdaExpressionItem();
            // LambdaParser splits "left = right" into the target (left) and the formula (right);
            // the formula is then wrapped by joinRound for the context's rounding rule.
            Pair<String, String> pair = LambdaParser.parseExpression(expression);
            item.setExpressLeft(pair.getLeft());
            item.setExpression(computingContext.joinRound(pair.getRight()));
            command.getExpressionItems().add(item);
            Level level = new Level();
            level.addCommand(command);
            commands.addLevel(level);
        }
        // Outside batch mode all levels built above run as one BatchCommandInfo command here.
        if (!beginBatch) {
            executeOlapCommand(commands);
        }
        // In batch mode this flushes once 512 or more levels are queued; outside batch mode it
        // does nothing.
        submitOlapCommand();
        logIgnoreVerifyCommand(computingContext, scopeInfo, expressions);
    }

    /**
     * Unlike computeSerial, all expressions share one ComputingCommandInfo and so run in one
     * level, and expressions are not passed through replaceVirtualMem.
     */
    @KSMethod
    public void compute(String calculateType, String calculateRecord, ScopeInfo scopeInfo, String... expressions) {
        calculateType = StringUtils.isEmpty(calculateType) ? "fel" : calculateType;

        ComputingContext computingContext = this.outline.getComputingContext();
        computingContext.checkHasModifiedGlobalScopeInfo(scopeInfo);
        computingContext.verifyCanExecuteRule();

        // One command carries the filter, main dimension and FMONEY measure for every expression
        // item added below.
        final ComputingCommandInfo command = new ComputingCommandInfo();
        // 过程成员映射：EIRpt→IRpt，ERAdj→RAdj
        handleProcess(scopeInfo);
        command.setFilter((List<DimensionFilterItem>) scopeInfo.getFilters());
        command.setMainDimName(calculateRecord);
        command.setMainMeaName("FMONEY");
        // Items keep the order of the expressions array within the single command.
        for (String expression : expressions) {
            AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
            Pair<String, String> pair = LambdaParser.parseExpression(expression);
            item.setExpressLeft(pair.getLeft());
            item.setExpression(computingContext.joinRound(pair.getRight()));
            command.getExpressionItems().add(item);
        }
        // In batch mode the single command is queued as one Level; otherwise it runs at once.
        if (beginBatch) {
            final Level level = new Level();
            level.addCommand(command);
            batchCommands.addLevel(level);
        } else {
            executeOlapCommand(command);
        }
        // Same flush rule as computeSerial: only a batch of 512 or more levels triggers execution
        // here.
        submitOlapCommand();
        logIgnoreVerifyCommand(computingContext, scopeInfo, expressions);
    }

    /**
     * Runs one command inside a trace span and tags it with a trace id first; the
     * try-with-resources closes the span even when executeNonQuery throws.
     */
    private void executeOlapCommand(CommandInfo command) {
        try (final TraceSpan ts = Tracer.create(ScriptBuiltin.tracer_type_compute, ScriptBuiltin.tracer_type_compute)) {
            final OlapCommand cmd = new OlapCommand(olapConnection, command);
            OlapComTraceUtil.setTraceId(command);
            cmd.executeNonQuery();
        }
    }

    /**
     * Only writes a warning when the context says verification is ignored, recording the scope and
     * the expressions that ran.
     */
    private void logIgnoreVerifyCommand(ComputingContext computingContext, ScopeInfo scopeInfo,
            String... expressions) {
        if (computingContext.isIgnoreVerify()) {
            log.warn("ignore biz rule verify warn;runScope-->" + scopeInfo.toString() + ";runExprs-->"
                    + Arrays.toString(expressions));
        }
    }

    /**
     * Keeps a batch from growing without bound: once 512 or more levels are queued they are
     * executed and cleared, and the batch stays open.
     */
    private void submitOlapCommand() {
        if (beginBatch && batchCommands.getLevels().size() >= 512) {
            batchExecuteComputingCommand();
        }
    }

    /**
     * Rewrites the process filter in place, so the caller's ScopeInfo is changed: EIRpt becomes
     * IRpt and ERAdj becomes RAdj, other values are kept, and a null scope is ignored.
     */
    private void handleProcess(ScopeInfo scope) {
        if (scope == null) {
            return;
        }
        scope.getFilters().forEach(f -> {
            if (f.getName().equals(PresetConstant.PROCESS_DIM)) {
                f.getValues().replaceAll(e -> {
                    if ("EIRpt".equals(e)) {
                        return "IRpt";
                    }
                    if ("ERAdj".equals(e)) {
                        return "RAdj";
                    }
                    return e;
                });
            }
        });
    }

    private String handleProcess(String expression) {
        expression = expression.replaceAll("@EIRpt", "@IRpt");
        expression = expression.replaceAll("@ERAdj", "@RAdj");
        return expression;
    }

    /**
     * Aggregation is done by a new ScriptAgg on each call over the given scope and member names;
     * no batch state is involved.
     */
    @KSMethod
    public void agg(ScopeInfo scopeInfo, String... memberNames) {
        final ScriptAgg scriptAgg = new ScriptAgg(olapConnection, outline);
        scriptAgg.agg(scopeInfo, memberNames);
    }

    /**
     * Builds the scope from the script's arguments and stamps it with this outline's model number.
     */
    @KSMethod
    public ScopeInfo create(Object... scopeInfo) {
        ScopeInfo info = ScopeInfo.create(scopeInfo);
        info.setModelNum(outline.getModelNum());
        return info;
    }

    /**
     * 合并脚本范围函数
     */
    @KSMethod
    public ScopeInfo mergeScope(ScopeInfo scope, ScopeInfo pageIncomeScope, String expression) {
        // Starts from the same filter items as scope; the result is a new ScopeInfo, but the item
        // objects themselves are shared with scope.
        ScopeInfo newScope = new ScopeInfo();
        newScope.getFilters().addAll(scope.getFilters());
        if (pageIncomeScope != null) {
            Collection<DimensionFilterItem> filters = pageIncomeScope.getFilters();
            for (DimensionFilterItem filterItem : filters) {
                String dimNumber = filterItem.getName();
                // A page filter is skipped when the expression already names its dimension; for
                // expression "v('Account.A1')" and a page filter on Account, the Account filter is
                // not added.
                if(expression.contains(dimNumber + ".") || expression.contains(dimNumber + "@")){
                    continue;
                }
                // Page filters only fill gaps: a dimension already filtered in scope keeps scope's
                // values.
                boolean match = scope.getFilters().stream().map(DimensionFilterItem::getName).anyMatch(name-> name.equals(dimNumber));
                if (!match) {
                    DimensionFilterItem item = new DimensionFilterItem();
                    item.setName(dimNumber);
                    item.getValues().addAll(filterItem.getValues());
                    newScope.getFilters().add(item);
                }
            }
        }
        return newScope;
    }

    /**
     * Reads one FMONEY value for the expression merged into the scope, returning defValue when no
     * row is found.
     */
    @SuppressWarnings("unused")
    @KSMethod
    public Object evalOld(ScopeInfo scopeInfo, String expression, Object defValue) {
        // The expression's own dimension references are merged into the scope before the query is
        // built.
        scopeInfo = ScopeInfo.mergeScope(expression, scopeInfo, this.outline.getModelNum());
        // Collectors.toMap throws IllegalStateException if two filter items carry the same
        // dimension name.
        Map<String, List<String>> map = scopeInfo.getFilters().stream()
                .collect(Collectors.toMap(DimensionFilterItem::getName, DimensionFilterItem::getValues));
        SelectCommandInfo commandInfo = new SelectCommandInfo();
        map.forEach((k, v) -> {
            commandInfo.addDims(k);
            commandInfo.addFilter(k, v.toArray(new String[0]));
        });
        commandInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // Two rows are enough to tell a single answer from an ambiguous one, so at most two are
        // fetched.
        commandInfo.setTop(2);
        List<Map<String, Object>> resultList = OlapQueryHelper.queryData(commandInfo, olapConnection);
        if (resultList.size() == 1) {
            Map<String, Object> result = resultList.get(0);
            if (result != null) {
                Object o = result.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
                // Numbers come back as BigDecimal, a null measure yields defValue, and any other
                // object is returned unchanged.
                return o instanceof Number ? new BigDecimal(o.toString()) : (o == null ? defValue : o);
            }
        } else if (resultList.size() > 1) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("%1$s取数结果不唯一，请检查scope:%2$s", "ScriptBuiltin_5", BCM_COMPUTING, new Object[0]),expression, scopeInfo));
        }
        return defValue;
    }

    /**
     * Reads one FMONEY cell; the scope is combined with the fixed runtime scope and every
     * dimension must resolve to exactly one member.
     */
    @SuppressWarnings("unused")
    public Object eval(ScopeInfo scopeInfo, Object defaultValue) {
        // Throws when the scope repeats a dimension already fixed by the runtime scope or leaves a
        // model dimension out.
        ScopeInfo targetScope = getTargetScope(scopeInfo);
        Collection<DimensionFilterItem> targetFilters = targetScope.getFilters();
        SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
        targetFilters.forEach(f -> {
            String key = f.getName();
            List<String> values = f.getValues();
            // More than one member or no member for a dimension both throw, so the query can
            // address only a single cell.
            if (values.size() > 1) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("v函数中维度[%1$s]%2$s", "ScriptBuiltin_6", BCM_COMPUTING, new Object[]{"fi-bcm-computing"}),key,targetScope));
            }
            if (values.size() == 0) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("v函数中维度[%1$s]%2$s", "ScriptBuiltin_6", BCM_COMPUTING, new Object[]{"fi-bcm-computing"}),key,targetScope));
            }
            selectCommandInfo.addFilter(key, values.toArray(new String[0]));
        });
        selectCommandInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // Zero rows fall through to the default value; more than one row throws below.
        List<Map<String, Object>> resultList = OlapQueryHelper.queryData(selectCommandInfo, olapConnection);
        if (resultList.size() == 1) {
            Map<String, Object> result = resultList.get(0);
            if (result != null) {
                Object measure = result.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
                // An empty measure returns the default, turned into BigDecimal when it is a
                // Number.
                if (measure == null) {
                    return defaultValue instanceof Number ? new BigDecimal(defaultValue.toString()) : defaultValue;
                }
                if (measure instanceof BigDecimal) {
                    return measure;
                } else {
                    // Non-BigDecimal numbers are converted through their string form, so a Double
                    // 1.5 becomes BigDecimal 1.5.
                    return measure instanceof Number ? new BigDecimal(measure.toString()) : measure;
                }
            }
        } else if (resultList.size() > 1) {
            throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("v函数取数结果不唯一，请检查scope:%s", "ScriptBuiltin_7", BCM_COMPUTING, new Object[0]),scopeInfo));

        }
        // Reached when no row matched, or the single row was null.
        if (defaultValue == null) {
            return null;
        } else {
            return defaultValue instanceof Number ? new BigDecimal(defaultValue.toString()) : defaultValue;
        }
    }

    /**
     * The helper first checks the currency and type arguments and fills defaults into a scope map,
     * and that map drives the investment value lookup.
     */
    @SuppressWarnings("unused")
    @KSMethod
    public Object inv(String curcyCode, String type) {
        Map<String, String> scope = BizRuleInvFormulaHelper.checkParamAndSetDefault(this.outline, curcyCode,
                type);
        return BizRuleInvFormulaHelper.getInvValue(this.outline, scope, type);
    }

    /**
     * Builds the scope for eval and save: the caller may not name any dimension the runtime scope
     * already fixes, and the combined scope must cover every model dimension.
     */
    private ScopeInfo getTargetScope(ScopeInfo scopeInfo) {
        ScopeInfo fixScope = this.outline.getComputingContext().getRuntimeScope(null);
        Collection<DimensionFilterItem> fixFilters = fixScope.getFilters();
        List<String> fixNames = fixFilters.stream().map(DimensionFilterItem::getName).collect(Collectors.toList());
        Collection<DimensionFilterItem> filters = scopeInfo.getFilters();
        filters.forEach(f -> {
            String key = f.getName();
            if (fixNames.contains(key)) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("FixScope已指定维度（%s），请检查scope:", "ScriptBuiltin_8", BCM_COMPUTING, new Object[0]),key) + scopeInfo);
            }
        });
        // Merged only after the conflict check, so the caller's filters add to the fixed scope
        // instead of overriding it.
        ScopeInfo targetScope = ScopeInfo.mergeReduce(scopeInfo, fixScope);
        checkIncludeAllDim(targetScope);
        return targetScope;
    }

    /**
     * Checks the scope against the model's dimension list; when the counts match no names are
     * compared, and when they differ the first dimension missing from the scope is reported.
     */
    private void checkIncludeAllDim(ScopeInfo scope) {
        Collection<String> dimNumbers = MemberReader
                .getDimensionShortNumber2NumberMap(this.outline.getModelNum()).values();
        Collection<DimensionFilterItem> targetFilters = scope.getFilters();
        if (dimNumbers.size() != targetFilters.size()) {
            List<String> targetNames = targetFilters.stream().map(DimensionFilterItem::getName).collect(Collectors.toList());
            dimNumbers.forEach((dimNumber) -> {
                if (!targetNames.contains(dimNumber)) {
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("维度指定不全，请设置维度[%s]成员值，", "ScriptBuiltin_9", BCM_COMPUTING, new Object[0]),dimNumber)  + scope);
                }
            });
        }
    }

    /**
     * Writes one value into the single cell addressed by the scope combined with the fixed runtime
     * scope.
     */
    @SuppressWarnings("unused")
    public void save(ScopeInfo scopeInfo, Object value) {
        ScopeInfo targetScope = getTargetScope(scopeInfo);
        doSave(targetScope, value);
    }

    /**
     * Rounds the value, checks the global scope, maps process members, then writes one row whose
     * dimensions all have exactly one member.
     */
    private void doSave(ScopeInfo scopeInfo, Object value) {
        ComputingContext computingContext = this.outline.getComputingContext();
        // The measure is normalised and rounded before any scope check, so the rounding rule of
        // the context applies to every saved value.
        value = computingContext.executeRound(OlapMeasureHandleUtil.handleMeasure(value));
        computingContext.checkHasModifiedGlobalScopeInfo(scopeInfo);
        // Process members in the scope are remapped in place before the dimension list is taken.
        handleProcess(scopeInfo);
        Collection<DimensionFilterItem> targetFilters = scopeInfo.getFilters();
        List<String> dims = new ArrayList<>();
        List<String> dimMembers = new ArrayList<>();
        targetFilters.forEach(f -> {
            String key = f.getName();
            List<String> values = f.getValues();
            // Any dimension with zero or several members throws, so a save never spans more than
            // one cell.
            if (values.size() == 1) {
                dims.add(key);
                dimMembers.add(values.get(0));
            } else {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("维度[%s]成员值不唯一，请修改scope:", "ScriptBuiltin_10", BCM_COMPUTING, new Object[0]),key) + scopeInfo);
            }
        });
        SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
        saveCommandInfo.setDimensions(dims.toArray(new String[0]));
        saveCommandInfo.setMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        OlapCommand cmd = new OlapCommand(olapConnection, saveCommandInfo);
        OlapComTraceUtil.setTraceId(saveCommandInfo);
        try (OlapDataWriter writer = cmd.CreateWriter()) {
            // Row layout is the value first, then members in the same order as the dimensions
            // given to the command; for dims [A, B] with members [a1, b1] the row is [value, a1,
            // b1].
            Object[] values = new Object[targetFilters.size() + 1];
            values[0] = value;
            for (int i = 1; i < targetFilters.size() + 1; i++) {
                values[i] = dimMembers.get(i - 1);
            }
            writer.setValues(values);
            writer.flush();
        }
    }

    /**
     * 复杂表达式回写
     */
    @SuppressWarnings("unused")
    public void save(String crossExpress, Object value) {
        // Unlike save(ScopeInfo, Object), the parsed expression is merged with the runtime scope
        // without the fixed-dimension conflict check, then checked for completeness.
        ScopeInfo filterScope = ScopeInfo.parserScopeExpr(crossExpress, this.outline.getModelNum());
        filterScope = this.outline.getComputingContext().getRuntimeScope(filterScope);
        checkIncludeAllDim(filterScope);
        doSave(filterScope, value);
    }

    /**
     * Same as the three-argument form with no ordering.
     */
    public ScriptCellSet getCellSet(ScopeInfo scopeInfo, boolean isSelectAll) {
        return getCellSet(scopeInfo, isSelectAll, null);
    }

    /**
     * getCellSet函数获取多维模型的数据集合
     * @param scopeInfo 范围参数
     * @param isSelectAll 是否指定全维度
     * @param isAsc 排序方式，ASC或DESC，为空时不指定
     * @return ScriptCellSet
     */
    @SuppressWarnings("unused")
    public ScriptCellSet getCellSet(ScopeInfo scopeInfo, boolean isSelectAll, String isAsc){
        // Extended data model scopes are rejected because this function reads only the main OLAP
        // model.
        if (scopeInfo instanceof XDMScopeInfo){
            throw new BizRuleException(ResManager.loadKDString("getCellSet函数不能只用拓展数据模型的范围作为获取多维数据集的范围参数",
                    "ScriptBuiltin_59", BCM_COMPUTING, new Object[0]));
        }
        // Every model dimension starts as a selected column; dimensions pinned to one member are
        // removed below.
        Map<String, String> dimShort2NumMap = MemberReader.getDimensionShortNumber2NumberMap(this.outline.getModelNum());
        List<String> selectDims = new ArrayList<>(dimShort2NumMap.values());
        Collection<DimensionFilterItem> targetFilters = scopeInfo.getFilters();
        List<DimensionFilterItem> fixDims = new ArrayList<>();
        HashMap<String, Set<String>> memberMap = new HashMap<>();

        SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
        // Multi-member dimensions stay selected and are remembered in memberMap; single-member
        // dimensions become fixed and drop out of the columns; dimensions with no members add no
        // filter at all.
        for (DimensionFilterItem f : targetFilters) {
            String key = f.getName();
            List<String> values = f.getValues();
            int size = values.size();
            if (size > 1) {
                selectCommandInfo.addFilter(key, values.toArray(new String[0]));
                memberMap.put(key, new HashSet<>(values));
            } else if (size == 1) {
                fixDims.add(new DimensionFilterItem(key, values));
                selectDims.remove(key);
                selectCommandInfo.addFilter(key, values.toArray(new String[0]));
            }
        }
        // When every dimension is fixed, or all are requested, all dimensions are selected again
        // and the fixed and member maps are cleared, while the filters already added stay in the
        // query.
        if (selectDims.size() == 0 || isSelectAll) {
            selectDims = new ArrayList<>(
                    MemberReader.getDimensionShortNumber2NumberMap(this.outline.getModelNum()).values());
            fixDims.clear();
            memberMap.clear();
        }

        selectCommandInfo.addDims(selectDims.toArray(new String[0]));
        selectCommandInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        OlapCommand olapCommand = new OlapCommand(this.olapConnection, selectCommandInfo);
        CellSet cellSet = olapCommand.executeCellSet(StringMetadataBuilder.INSTANCE);
        // The check runs after the whole cell set is loaded, and the message is not localised.
        if (cellSet.getCount() > cellSet_max_count) {
            throw new IllegalArgumentException(String.format(
                "getCellSet load data count must less than %d ,but count is %d", cellSet_max_count,
                cellSet.getCount()));
        }

        // Null keeps the natural order; "ASC" and "DESC" are case sensitive and any other value
        // throws.
        if (isAsc == null){
            return new ScriptCellSet(olapConnection, cellSet, fixDims, selectDims,memberMap, dimShort2NumMap, this.outline.getComputingContext());
        }else if ("ASC".equals(isAsc)) {
            return new ScriptCellSet(olapConnection, cellSet, fixDims, selectDims,memberMap, dimShort2NumMap, this.outline.getComputingContext(), true);
        } else if ("DESC".equals(isAsc)) {
            return new ScriptCellSet(olapConnection, cellSet, fixDims, selectDims,memberMap, dimShort2NumMap, this.outline.getComputingContext(), false);
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("无效的排序参数[%s],排序参数仅支持[ASC/DESC]", "ScriptBuiltin_34", BCM_COMPUTING, new Object[0]),isAsc));
        }
    }

    /**
     * Each call returns a new, separate list object.
     */
    public ScriptFactorList createScriptFactorList() {
        return new ScriptFactorList();
    }

    /**
     * 在指定范围内执行编码对应的已启用规则
     */
    @SuppressWarnings("unused")
    public void runRule(ScopeInfo scopeInfo, String ruleNumber) {
        // Looks up the model id, then the rule by model and number, and runs its stored script
        // through the rule execution helper with this scope as external parameters.
        String modelNum = this.outline.getModelNum();
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id",
                new QFilter("number", "=", modelNum).toArray());
        // Missing model, missing rule and a rule whose status is not 1 all end the call silently
        // without error.
        if (doj == null) {
            return;
        }
        long modelId = doj.getLong("id");

        QFilter filter = new QFilter("model", "=", modelId);
        QFilter filter1 = new QFilter("number", "=", ruleNumber);
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache("bcm_bizruleentity", "id,status,content",
                new QFilter[] { filter, filter1 });
        if (rule == null || rule.getInt("status") != 1) {
            return;
        }

        String script = rule.getString("content");

        // 组织执行参数
        BizRuleExecParam param = new BizRuleExecParam(modelNum);

        // Each filter name must map to a DimTypesEnum; all of its values are passed as the
        // external parameter for that dimension.
        scopeInfo.getFilters().forEach(e -> {
            DimTypesEnum typesEnum = DimTypesEnum.getDimTypesEnumByNumber(e.getName());
            param.addExternalCommParams(typesEnum.getNumber(), e.getValues().toArray(new String[0]));
        });

        // 通过规则id和script封装pair
        param.addBizRuleList(kd.fi.bcm.common.Pair.onePair(rule.getLong("id"), script));
        // The current context's scope items are passed on as common parameters, so the called rule
        // inherits the caller's context.
        param.getCommonParam().addAllCommonParamPair(this.outline.getComputingContext().getScopeItems());

        // 调用内部方法执行计算规则
        List<BizRuleExecParam> params = new ArrayList<>();
        params.add(param);
        // The rule runs as a one-element parameter list under the CM application type.
        RuleExecuteServiceHelper.excuteScript4ReportParams(modelNum, params, ApplicationTypeEnum.CM);
    }

    /**
     * runConvert
     * @param scope 抓取范围
     * @param srcCurrency 源币别
     * @param targetCurrency 目标币别
     */
    @SuppressWarnings("unused")
    public void runConvert(ScopeInfo scope, String srcCurrency, String targetCurrency) {
        // Equal source and target currencies return at once without any lookup or service call.
        if (srcCurrency.equals(targetCurrency)) {
            return;
        }
        String modelNum = outline.getModelNum();
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id",
            new QFilter("number", "=", modelNum).toArray());
        if (doj == null) {
            return;
        }
        kd.fi.bcm.common.Pair<Long, String> model = kd.fi.bcm.common.Pair.onePair(doj.getLong("id"), modelNum);

        QFilter filter = new QFilter("model", "=", doj.getLong("id"));
        QFilter targetFilter = new QFilter("number", "=", targetCurrency);
        DynamicObject targetCurrencyObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id",
            new QFilter[] { filter, targetFilter });
        QFilter srcFilter = new QFilter("number", "=", srcCurrency);
        DynamicObject srcCurrencyObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id",
                new QFilter[] { filter, srcFilter });

        // The target currency is sent as its member id plus number.
        kd.fi.bcm.common.Pair<Long, String> cvtCurrency = kd.fi.bcm.common.Pair.onePair(targetCurrencyObj.getLong("id"), targetCurrency);

        ConvertParam param = new ConvertParam(null, cvtCurrency, model);
        // Entity, year, period and scenario filters become fixed scope using only their first
        // member and its id; every other filter is passed as a range with all of its members.
        for (DimensionFilterItem item : scope.getFilters()) {
            String dimNumber = item.getName();
            if (dims.contains(dimNumber)) {
                QFilter filter1 = new QFilter("number", "=", item.getValues().get(0));
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(
                        SysDimensionEnum.getEnumByNumber(dimNumber).getMemberTreemodel(), "id",
                        new QFilter[] { filter, filter1 });
                param.addFixScope(dimNumber, item.getValues().get(0), obj.getLong("id"));
                continue;
            }
            param.addScope(item.getName(), item.getValues().toArray(new String[0]));
        }

        // The source currency is added as a fixed currency member after the scope loop.
        param.addFixScope(PresetConstant.CURRENCY_DIM, srcCurrency, srcCurrencyObj.getLong("id"));
        // The parameter object is sent as its string form to the remote ConvertService; any
        // failure is rethrown wrapped in a RuntimeException.
        try {
            DispatchServiceHelper.invokeBizService("fi", "bcm", "ConvertService", "convert",
                new Object[] { param.toString() });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * runConsolidate
     * @param scope 范围
     * @param conditions 计算条件：calcAll、check、elim、recordShare
     */
    @SuppressWarnings("unused")
    public void runConsolidate(ScopeInfo scope, NativeObject conditions) {
        // Builds a MergeControlParam for the model and passes it as a string to the remote
        // consolidation service; a missing model ends the call silently.
        String modelNum = outline.getModelNum();
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id",
                new QFilter("number", "=", modelNum).toArray());
        if (doj == null) {
            return;
        }

        MergeControlParam param = new MergeControlParam();
        param.setModel(doj.getLong("id"), modelNum);

        QFilter filter = new QFilter("model", "=", doj.getLong("id"));

        // Only entity, year, period and scenario filters are sent, each as its first member with
        // the id looked up in that dimension's member tree; other filters are ignored.
        for (DimensionFilterItem item : scope.getFilters()) {
            DimTypesEnum typesEnum = DimTypesEnum.getDimTypesEnumByNumber(item.getName());
            if (dims.contains(typesEnum.getNumber())) {
                QFilter filter1 = new QFilter("number", "=", item.getValues().get(0));
                param.addDimension(typesEnum, BusinessDataServiceHelper
                        .loadSingleFromCache(SysDimensionEnum.getEnumByNumber(typesEnum.getNumber()).getMemberTreemodel(),
                                "id", new QFilter[] { filter, filter1 })
                        .getLong("id"), item.getValues().get(0));
            }
        }
        // The four condition keys are cast straight to Boolean, so a missing key passes null and a
        // non-boolean value throws ClassCastException.
        param.setBooleanValue((Boolean) conditions.get("calcAll"), (Boolean) conditions.get("check"),
                (Boolean) conditions.get("elim"), (Boolean) conditions.get("recordShare"));

        DispatchServiceHelper.invokeBizService("fi", "bcm_calcnode", "CslService", "cslCalculateFormBizrule",
                new Object[] { param.toString() });

    }

    /**
     * @Title: debug
     * @Description: 输出规则调试信息
     * @param arg 脚本debug函数中的第一个参数
     */
    @SuppressWarnings("unused")
    public void debug(Object arg) {
        // Writes debug output tagged with the rule id taken from the script arguments.
        ScriptDebugLogInfoUtil.debug((String) args.get("ruleid"), arg);
    }

    /**
     * @Title: log
     * @Description: 输出规则日志信息
     * @param arg 脚本log函数中的第一个参数
     */
    @SuppressWarnings("unused")
    public void log(Object arg) {
        // Same as debug but through the log channel of the same utility.
        ScriptDebugLogInfoUtil.log((String) args.get("ruleid"), arg);
    }

    /**
     * 设置/返回指定组织对外投资的持股比例
     */
    @SuppressWarnings("unused")
    public BigDecimal esp(Object[] args) {
        // A new AboutFormulaServer is built on each call; all argument handling happens there.
        return new AboutFormulaServer(getOutline()).esp(args);
    }

    /**
     * 返回指定组织对外投资的持股比例
     */
    @SuppressWarnings("unused")
    public BigDecimal getRate(Object[] args) {
        return new AboutFormulaServer(getOutline()).getRate(args);
    }

    /**
     * 设置指定组织对外投资的持股比例
     */
    @SuppressWarnings("unused")
    public void setRate(Object[] args) {
        new AboutFormulaServer(getOutline()).setRate(args);
    }

    /**
     * 脚本引入公式库
     * 
     * @param args 公共库规则编码
     */
    @SuppressWarnings("unused")
    public void importScriptLib(Object[] args) {
        // Reads the given library rules by their string form, joins their scripts and runs them in
        // this outline's script executor so their functions become callable.
        if (args == null || args.length == 0) {
            throw new RuntimeException(ResManager.loadKDString("引入脚本库参数错误", "ScriptBuiltin_11", BCM_COMPUTING, new Object[0]));
        }
        String[] rules = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            rules[i] = args[i].toString();
        }
        // An empty result throws, naming the requested rule numbers.
        String importScript = BizRuleServiceHelper.getImportScript(this.outline.getModelNum(), rules);
        if (StringUtils.isEmpty(importScript)) {
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到要公共库规则[%s]的内容", "ScriptBuiltin_12", BCM_COMPUTING, new Object[0]),
                    Arrays.toString(args)));
        }
        // Runs the imported script in the current executor so its definitions are available to the
        // rest of the calling script.
        this.outline.getScriptExecutor().exec(new String[] { importScript });
    }

    /**
     * 获取控制属性
     * 
     * @param args
     *            [属性编码(ds、ct、cm、as、ud1、ud2、ud3), 维度范围(可选，如 E@A_B,FY@2021)]
     */
    @SuppressWarnings("unused")
    public String getConAttr(Object[] args) {
        // Returns one control attribute for the entity in context or in the optional dimension
        // string; "ds" and "ct" are answered for any entity, the rest only when the entity has a
        // parent.
        String result = "";
        DynamicObject structInfo = null;
        // Accepts one or two arguments only: the attribute code and an optional dimension string.
        if (args == null || args.length == 0 || args.length > 2) {
            throw new RuntimeException(ResManager.loadKDString("参数传入有误", "ScriptBuiltin_13", BCM_COMPUTING, new Object[0]));
        }
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = args[i].toString();
        }
        // The attribute code is lower-cased with an English locale, so "CM" and "cm" are treated
        // alike.
        String attrCode = params[0].toLowerCase(Locale.ENGLISH), dimStr = "";
        if (params.length == 2) {
            dimStr = params[1];
        }
        // Explicit dimensions are parsed first with id 0, context values fill the rest, and then
        // the structure info is loaded.
        Map<String, Pair<String, Long>> queryParams = dealDimStr(dimStr);
        supplyQueryParams(queryParams);
        Map<String, Object> structInfoMap = getMergeStructInfo(queryParams);
        // ds and ct are returned before the parent check; when the parent_child pair is not found
        // in the entity tree neither key is set, so both return null.
        if ("ds".equals(attrCode)) {
            return (String) structInfoMap.get("ds");
        }
        if ("ct".equals(attrCode)) {
            return (String) structInfoMap.get("ct");
        }
        // A non-parent entity answers the string "null" for every remaining attribute code.
        if (!(boolean) structInfoMap.get("isParent")) {
            return "null";
        }
        // Without a merge structure record only "as" has a default, "Y"; every other code gives an
        // empty string.
        if (structInfoMap.get("info") == null) {
            // 无合并结构信息时，as默认为Y
            return "as".equals(attrCode) ? "Y" : result;
        } else {
            structInfo = (DynamicObject) structInfoMap.get("info");
        }
        // Unknown codes, and user-defined fields that are empty, return the empty string.
        switch (attrCode) {
            case "cm":
                if (structInfo.getString("mergemethod.number") != null) {
                    result = structInfo.getString("mergemethod.number");
                } else {
                    result = "None";
                }
                break;
            case "as":
                if (structInfo.getBoolean("ismerge")) {
                    result = "Y";
                } else {
                    result = "N";
                }
                break;
            case "ud1": {
                String userdefined1 = structInfo.getString("userdefined1");
                if (StringUtils.isNotEmpty(userdefined1)) {
                    result = userdefined1;
                }
                break;
            }
            case "ud2": {
                String userdefined2 = structInfo.getString("userdefined2");
                if (StringUtils.isNotEmpty(userdefined2)) {
                    result = userdefined2;
                }
                break;
            }
            case "ud3": {
                String userdefined3 = structInfo.getString("userdefined3");
                if (StringUtils.isNotEmpty(userdefined3)) {
                    result = userdefined3;
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * 获取合并属性，内部调用
     * 
     * @param queryParams
     *            查询参数
     * @return 合并结构信息、合并数据源及业务变化类型
     */
    private Map<String, Object> getMergeStructInfo(Map<String, Pair<String, Long>> queryParams) {
        // Resolves the current and parent entity, then loads, once per thread and key, the merge
        // structure record, the change type and the merge data source for that entity and period.
        Map<String, Object> map = new HashMap<>(2);
        String parentNum = "", currentNum = "";
        // 组织id为0时，组织编码需以 上级_下级 格式指定
        if (queryParams.get(PresetConstant.ENTITY_DIM).getRight() == 0) {
            // Id 0 marks an entity given in the dimension string, which must be "parent_child"
            // with exactly one underscore; "A_B" gives parent A and current B.
            String entityStr = queryParams.get(PresetConstant.ENTITY_DIM).getLeft();
            if (!entityStr.contains("_")) {
                throw new RuntimeException("need appoint a parent entity!!!");
            }
            String[] splits = entityStr.split("_");
            if (splits.length > 2) {
                throw new RuntimeException("entity only support parent_child!!!");
            }
            String parent = splits[0], current;
            current = splits[1];
            currentNum = current;
            // 判断下级和穿透的上级组织是否在一个分支
            QFBuilder range = new QFBuilder("model.number", "=", outline.getModelNum());
            range.add("number", "=", current).add("parent.number", "=", parent);
            // The pair counts only when B's parent in the model's entity tree is A; otherwise the
            // map holds just isParent=false.
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "parent.number", range.toArray());
            if (dyn == null) {
                map.put("isParent", false);
                return map;
            } else {
                parentNum = dyn.getString("parent.number");
            }
        } else {
            // An entity taken from the context is found by id; a root entity keeps an empty parent
            // number.
            IDNumberTreeNode node = MemberReader.findMemberById(outline.getModelNum(), "bcm_entitymembertree",
                    queryParams.get(PresetConstant.ENTITY_DIM).getRight());
            if (node.getParent() != null) {
                parentNum = node.getParent().getNumber();
            }
            currentNum = node.getNumber();
        }
        // Example key for model MD, entity B, parent A, scenario S, year Y1, period P1:
        // "MD|B|A|S|Y1|P1".
        String key = this.outline.getModelNum()
                + "|" + currentNum + "|" + parentNum + "|" + queryParams.get(PresetConstant.SCENE_DIM).getLeft()
                + "|" + queryParams.get(PresetConstant.FY_DIM).getLeft() + "|"
                + queryParams.get(PresetConstant.PERIOD_DIM).getLeft();
        map.put("isParent", true);
        String currentNum2 = currentNum, parentNum2 = parentNum;
        // The loader below runs only for a key not yet held in ThreadCache, so repeated getConAttr
        // calls with the same key reuse the loaded map.
        Map<String, Object> infoMap =
            ThreadCache.get(key, () -> {
                String fields = "mergemethod.number,ismerge,userdefined1,userdefined2,userdefined3";
                QFBuilder range1 = new QFBuilder("model.number", "=", outline.getModelNum());
                range1.add("orgnumber", "=", currentNum2);
                range1.add("orgpnumber", "=", parentNum2);
                range1.and("scenario.number", "=", queryParams.get(PresetConstant.SCENE_DIM).getLeft());
                range1.and("year.number", "=", queryParams.get(PresetConstant.FY_DIM).getLeft());
                range1.and("period.number", "=", queryParams.get(PresetConstant.PERIOD_DIM).getLeft());
                DynamicObject info = BusinessDataServiceHelper.loadSingle("bcm_mergestructinfo", fields,
                        range1.toArray());
                // The entity member id is looked up by the combined "parent_current" number.
                Long orgId = MemberReader.findEntityMemberByNum(outline.getModelNum(), parentNum2 + "_" + currentNum2)
                        .getId();
                Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
                Long yearId = MemberReader.findFyMemberByNum(outline.getModelNum(),
                        queryParams.get(PresetConstant.FY_DIM).getLeft()).getId();
                Long periodId = MemberReader
                        .findPeriodMemberByNum(outline.getModelNum(), queryParams.get(PresetConstant.PERIOD_DIM).getLeft())
                        .getId();
                Long sceneId = MemberReader
                        .findScenaMemberByNum(outline.getModelNum(), queryParams.get(PresetConstant.SCENE_DIM).getLeft())
                        .getId();
                Map<String, Object> tempMap = new HashMap<>(3);
                tempMap.put("info", info);
                // ct is set only when org change info exists; the enum's old code is preferred and
                // the raw change type is kept when there is none.
                DynamicObject orgBizInfo = EntityVersioningUtil.getOrgBizInfo(orgId, modelId, yearId, periodId);
                if (orgBizInfo != null) {
                    String changetype = orgBizInfo.getString("bizchangerds.changetype");
                    OrgBizChangeTypeEnum orgBizChangeTypeEnum = OrgBizChangeTypeEnum.getEnumByValue4Rule(changetype);
                    if (orgBizChangeTypeEnum != null && StringUtils.isNotEmpty(orgBizChangeTypeEnum.getOldCode())) {
                        tempMap.put("ct", orgBizChangeTypeEnum.getOldCode());
                    } else {
                        tempMap.put("ct", changetype);
                    }
                }
                QFBuilder qf = new QFBuilder("org", "=", orgId);
                qf.add("model", "=", modelId);
                qf.and("scenario", "=", sceneId);
                qf.and("year", "=", yearId);
                qf.and("period", "=", periodId);
                // ds comes from the merge setting when one exists; otherwise a non-leaf org gets
                // the SIRpt index and all other cases get "-1".
                DynamicObject mergeobj = BusinessDataServiceHelper.loadSingle("bcm_mergesetentity",
                        "mergedatasource", qf.toArray());
                if (mergeobj != null) {
                    tempMap.put("ds", mergeobj.getString("mergedatasource"));
                } else {
                    // 无合并设置时，非末级组织取SIRpt
                    if (orgBizInfo != null && !orgBizInfo.getBoolean("isleaf")) {
                        tempMap.put("ds", MergeDataSourceEnum.SIRpt.getIndex());
                    } else {
                        // 其余情况设置为-1
                        tempMap.put("ds", "-1");
                    }
                }
                return tempMap;
            });
        map.putAll(infoMap);
        return map;
    }

    /**
     * Fills each of the four dimensions missing from queryParams with the context's member number
     * and id; explicit values, which carry id 0, are kept.
     */
    private void supplyQueryParams(Map<String, Pair<String, Long>> queryParams) {
        // 根据上下文补充参数即可
        Map<String, kd.fi.bcm.common.Pair<Long, String>> scopeItems = ((ComputingContext) args.get("ctx")).getScopeItems();

        // The context is read from args key "ctx"; a dimension missing from the scope items throws
        // NullPointerException here.
        NUM_SHORT_MAP.forEach((key, value) -> {
            if (queryParams.get(key) == null) {
                queryParams.put(key, Pair.of(scopeItems.get(key).p2, scopeItems.get(key).p1));
            }
        });

    }

    /**
     * Parses "dim@member" pairs separated by commas; "E@A_B,FY@Y1" yields an entity entry ("A_B",
     * 0) and a year entry ("Y1", 0), and an empty string yields an empty map.
     */
    private Map<String, Pair<String, Long>> dealDimStr(String dimStr) {
        Map<String, Pair<String, Long>> memberMap = new HashMap<>(4);
        if (StringUtils.isEmpty(dimStr)) {
            return memberMap;
        }
        String[] splits = dimStr.split(",");
        for (String split : splits) {
            if (!split.contains("@")) {
                throw new RuntimeException("dimension or member missed!!!");
            }
            String[] temps = split.split("@");
            String dim = temps[0], mem = temps[1];
            // Both full and short numbers of the four dimensions are accepted, stored under the
            // full number; anything else throws.
            if (NUM_SHORT_MAP.containsKey(dim)) {
                memberMap.put(dim, Pair.of(mem, 0L));
            } else {
                String key = SHORT_NUM_MAP.get(dim);
                if (key == null) {
                    throw new RuntimeException("only support scenario,year,period,entity!!!");
                }
                memberMap.put(key, Pair.of(mem, 0L));
            }
        }
        return memberMap;
    }

    /**
     * set Cache
     *
     * @param cacheKey key
     * @param v        value
     */
    @SuppressWarnings("unused")
    public void setCache(String cacheKey, Object v) {
        // Stores into the static cache shared by all instances.
        cache.setCache(cacheKey, v);
    }

    /**
     * load cache or create
     *
     * @param cacheKey key
     * @param f        create callback
     * @return instance cached
     */
    @SuppressWarnings("unused")
    public Object loadOrCache(String cacheKey, ScriptFunction f) {
        // Returns the cached value for the key, with the script callback used to create it.
        return cache.getCache(cacheKey, f);
    }

    /**
     * get cache
     *
     * @param cacheKey key
     * @return instance cached
     */
    @SuppressWarnings("unused")
    public Object getFromCache(String cacheKey) {
        // Plain lookup in the shared cache.
        return cache.getFromCache(cacheKey);
    }

    /**
     * begin batch compute
     */
    @SuppressWarnings("unused")
    public void beginBatch() {
        // Nested batches are not allowed; calling this twice before endBatch throws.
        if (beginBatch) {
            throw new KDBizException("repead set beginBatch command");
        }
        beginBatch = true;
    }

    /**
     * end batch compute
     */
    @SuppressWarnings("unused")
    public void endBatch() {
        // Runs everything still queued, then leaves batch mode; if execution throws, beginBatch
        // stays true and the queued levels stay in place.
        if (!beginBatch) {
            throw new KDBizException("not set beginBatch command");
        }
        batchExecuteComputingCommand();
        beginBatch = false;
    }

    /**
     * The whole queue runs as one BatchCommandInfo command, preserving level order, and is cleared
     * afterwards so the next flush starts empty.
     */
    private void batchExecuteComputingCommand() {
        if (!batchCommands.getLevels().isEmpty()) {
            executeOlapCommand(batchCommands);
        }
        batchCommands.getLevels().clear();
    }

    /**
     * Renders the object's fields through reflection so scripts can log composite values.
     */
    @SuppressWarnings("unused")
    public String formatString(Object args) {
        return ToStringHelper.reflectionToString(args);
    }

    /**
     * 公式自动币别折算 translate
     */
    @SuppressWarnings("unused")
    @KSMethod
    public void translate(String currency, String specials) {
        // Argument checks and defaults come first and produce the dimension-to-member map that
        // drives the translation.
        Map<String, IDNumberTreeNode> dimAndMemMap = BizRuleTranslateFormulaHelper.checkParamAndSetDefault(this.outline, currency, specials);
        BizRuleTranslateFormulaHelper.translate(this.outline, dimAndMemMap, currency, specials);
    }

    /**
     * 范围内数据清理
     */
    @SuppressWarnings("unused")
    @KSMethod
    public void clear(ScopeInfo scope) {
        // Clears data for the context entity, scenario, year, period, currency and process,
        // optionally narrowed by scope; any of the six missing from the context ends the call
        // silently.
        String modelNum = outline.getModelNum();
        String entity = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        String scenario = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2;
        String year = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2;
        String period = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
        String process = outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2;
        String currency = outline.getComputingContext().getScopeItems().get(PresetConstant.CURRENCY_DIM).p2;
        if (entity == null || year == null || period == null || scenario == null || currency == null
                || process == null) {
            return;
        }
        // The scope may not name any of the six context dimensions, and the first member of each
        // filter must exist in the model.
        if (scope != null) {
            scope.getFilters().iterator().forEachRemaining((e) -> {
                if (ruleDims.contains(e.getName())) {
                    throw new IllegalArgumentException(ResManager.loadKDString("scope范围与上下文冲突", "ScriptBuiltin_14", BCM_COMPUTING, new Object[0]));
                }
                // An id of -1 is treated as member not found; only the first value of each filter
                // is checked.
                Long memberId = MemberReader
                        .findMemberByNumber(modelNum, e.getName(), e.getValues().get(0)).getId();
                if (memberId == -1) {
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("维度%1$sd的成员%2$s不存在，请修改scope", "ScriptBuiltin_15", BCM_COMPUTING, new Object[0]),e.getName(),e.getValues().get(0)));
                }
            });
        }
        List<String> errors = new ArrayList<>(10);
        // The cleaning class is loaded by name; its returned messages are collected, and only the
        // first one is thrown.
        BatchProcessHelper.handleSync(() -> {
            errors.addAll((Collection<String>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.olap.verify.OlapDataCleanServiceHelper", "cleanOlapData",new Object[]{modelNum,entity,scenario,year,period,currency,process,scope}));
        });
        if (errors.size() > 0) {
            throw new KDBizException(errors.get(0));
        }
    }

    /**
     * 获取期间对应上年年末财年期间
     * @return 上年年末财年期间
     */
    @SuppressWarnings("unchecked")
    @KSMethod
    public String getLastYearEnd() {
        // Delegates to the helper with this outline's context; the result is a period expression
        // string.
        return ScriptBuiltinHelper.getLastYearEnd(this.outline);
    }

    /**
     * 获取实体组织上年期间
     * @return 上年期间
     */
    @SuppressWarnings("unchecked")
    @KSMethod
    public String getEntityLastPeriod(String entity) {
        // Delegates to the helper for the given entity in this outline's context.
        return ScriptBuiltinHelper.getEntityLastPeriod(this.outline, entity);
    }
    
    /**
     * 获取科目 的上年期间
     * @return 上年期间
     */
    @SuppressWarnings("unchecked")
    @KSMethod
    public String getAccountLastPeriod(String account) {
        // Delegates to the helper for the given account.
        return ScriptBuiltinHelper.getAccountLastPeriod(this.outline, account);
    }

    /**
     * 获取实体+科目 的上年期间
     * @return 上年期间
     */
    @SuppressWarnings("unchecked")
    @KSMethod
    public String getSpecialLastPeriod(String entity, String account) {
        // Delegates to the helper for the entity and account pair.
        return ScriptBuiltinHelper.getSpecialLastPeriod(this.outline, entity,account);
    }

    /**
     * 获取期间对应上期期间
     * @return 上期期间
     */
    @SuppressWarnings("unchecked")
    @KSMethod
    public String getLastPeriod() {
        // Returns the previous period as "FY@year,P@period", crossing into the prior year when
        // needed.
        String modelNum = this.outline.getModelNum();
        ComputingContext context = this.outline.getComputingContext();
        String periodNum = context.getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
        // The period M_M01 is answered by getLastYearEnd instead of the period lookup.
        if ("M_M01".equals(periodNum)) {
            return getLastYearEnd();
        } else {
            String[] lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, context.getScopeItems().get(PresetConstant.FY_DIM).p2, periodNum, true);
            // A null year means the context period is the first one of the model, which throws.
            if (lastPeriodIncludeYear[0] == null) {
                throw new BizRuleException(ResManager.loadKDString("所选财年期间为当前体系的第一个财年期间，请选择其他财年期间后重试。", "ScriptBuiltin_20", BCM_COMPUTING, new Object[0]));
            }
            // For a lookup result of {"Y0", "P12"} the string is "FY@Y0,P@P12".
            return "FY@" + lastPeriodIncludeYear[0] + ",P@" + lastPeriodIncludeYear[1];
        }
    }

    /**
     * copy
     * @param rightExpression 来源维度组合
     * @param scope 范围
     */
    @SuppressWarnings("unchecked")
    @KSMethod
    public void copy(Object rightExpression, ScopeInfo scope) {
        // Copies values from a source combination of context dimensions into the current context
        // by running one FEL command; only a non-empty String source does anything, and other
        // types pass silently.
        if (rightExpression == null || rightExpression instanceof ScopeInfo) {
            throw new BizRuleException(ResManager.loadKDString("未指定来源维度组合。", "ScriptBuiltin_23", BCM_COMPUTING, new Object[0]));
        } else if (rightExpression instanceof String) {
            //做string类型的处理
            if (StringUtils.isEmpty(rightExpression.toString())) {
                throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合与当前上下文维度组合重复，不可复制。", "ScriptBuiltin_21", BCM_COMPUTING, new Object[0]));
            }
            // Only the six context dimensions may appear in the source, by full or short number.
            Set<String> numbers = new HashSet<>();
            numbers.addAll(Arrays.asList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.SCENARIO.getNumber()));
            numbers.addAll(Arrays.asList(DimTypesEnum.ENTITY.getShortNumber(), DimTypesEnum.YEAR.getShortNumber(), DimTypesEnum.PERIOD.getShortNumber(), DimTypesEnum.CURRENCY.getShortNumber(), DimTypesEnum.PROCESS.getShortNumber(), DimTypesEnum.SCENARIO.getShortNumber()));
            // Model map from short number to full number, used to store every source dimension
            // under its full number.
            Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
            String value = ((String) rightExpression).trim();
            Map<String, String> dimValueMap = new HashMap<>(16);
            //进行字符串解析，格式: 维度或维度短编码@值(或.值),维度或维度短编码@值
            String[] splits = value.split(",");
            String sourceEntity = "";
            // Example "E@A_B,P.P1": "@" is checked before ".", so entity gets "A_B" and period
            // gets "P1".
            for (String split : splits) {
                String comma = "";
                // A part with neither "@" nor "." throws.
                if (split.indexOf("@") > -1) {
                    comma = "@";
                } else if (split.indexOf(".") > -1) {
                    comma = ".";
                }
                if (StringUtils.isEmpty(comma)) {
                    throw new BizRuleException(ResManager.loadKDString("维度或成员编码为空。", "ScriptBuiltin_22", BCM_COMPUTING, new Object[0]));
                }
                // The separator is quoted: split() reads its argument as a regex.
                String[] dimAndMem = split.split(Pattern.quote(comma));
                String dim = dimAndMem[0], mem = dimAndMem[1];
                if (!numbers.contains(dim)) {
                    throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合格式不对。", "ScriptBuiltin_24", BCM_COMPUTING, new Object[0]));
                }
                // The source entity is remembered so the context entity is appended only when none
                // is given.
                if (SysDimensionEnum.Entity.getNumber().equals(dim) || SysDimensionEnum.Entity.getShortnumber().equals(dim)) {
                    sourceEntity = mem;
                }
                // Short numbers are replaced by full numbers so the keys match the context scope
                // items.
                if (shortNums.get(dim) != null) {
                    dim = shortNums.get(dim);
                }
                dimValueMap.put(dim, mem);
            }

            // Both strings list every context dimension in the same order, the source with
            // overrides applied; equal strings mean nothing would change.
            StringBuilder sourceStr = new StringBuilder(), targetStr = new StringBuilder();

            outline.getComputingContext().getScopeItems();
            outline.getComputingContext().getScopeItems().forEach((key, val) -> {
                String sourceVal = dimValueMap.get(key) == null ? val.p2 : dimValueMap.get(key);
                sourceStr.append(key).append(sourceVal).append("|");
                targetStr.append(key).append(val.p2).append("|");
            });
            if (sourceStr.toString().equals(targetStr.toString())) {
                throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合与当前上下文维度组合重复，不可复制。", "ScriptBuiltin_21", BCM_COMPUTING, new Object[0]));
            }
            // 特殊过程下，来源组织须以 上级_下级 格式指定
            if (SPECIAL_PROCESS.contains(outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2) && StringUtils.isNotEmpty(sourceEntity) && !sourceEntity.contains("_")) {
                throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合格式不对。", "ScriptBuiltin_24", BCM_COMPUTING, new Object[0]));
            }
            ComputingCommandInfo command = new ComputingCommandInfo();
            // The optional scope may not name any of the six context dimensions; those come only
            // from the source expression.
            if (scope != null) {
                List<DimensionFilterItem> ctxFilters = (List<DimensionFilterItem>) scope.getFilters();
                for(DimensionFilterItem ctxFilter : ctxFilters){
                    if(numbers.contains(ctxFilter.getName())){
                        throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合的组织和过程不匹配。", "ScriptBuiltin_55", BCM_COMPUTING, new Object[0]));
                    }
                }
            }
            // Entity is removed from the filter because the expression's left side names the
            // target entity.
            scope = this.outline.getComputingContext().getRuntimeScope(scope);
            List<DimensionFilterItem> ctxFilters = (List<DimensionFilterItem>) scope.getFilters();
            ctxFilters.removeIf(filter -> filter.getName().equals(PresetConstant.ENTITY_DIM));
            command.setFilter(ctxFilters);
            command.setMainDimName("");
            command.setMainMeaName("FMONEY");
            AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
            // The target is always the context entity.
            item.setExpressLeft("E@" + outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
            StringBuilder right = new StringBuilder();
            // For source "P@P0" and context entity B with no source entity, the formula is
            // "v('P@P0,E@B')".
            right.append("v('");
            right.append(rightExpression);
            if (StringUtils.isEmpty(sourceEntity)) {
                right.append(",E@");
                right.append(outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
            }
            right.append("')");
            item.setExpression(right.toString());
            command.getExpressionItems().add(item);

            // Runs at once through the static executor, even between beginBatch and endBatch.
            executeOlapCommand(command, olapConnection);
        }
    }

    /**
     * Public static runner for a command on any connection; unlike the private one it does not set
     * a trace id.
     */
    public static void executeOlapCommand(CommandInfo command, OlapConnection olapConnection) {
        try (final TraceSpan ts = Tracer.create(ScriptBuiltin.tracer_type_compute, ScriptBuiltin.tracer_type_compute)) {
            final OlapCommand cmd = new OlapCommand(olapConnection, command);
            cmd.executeNonQuery();
        }
    }


    /**
     * 共享分录
     *
     * @param virEntCode 分录来源组织编码
     */
    @SuppressWarnings("unchecked")
    @KSMethod
    public JSONObject shareJournal(String virEntCode) {
        // Shares the source entity's journal entries to the target entity for the context
        // scenario, year, period and process, and returns the service message parsed as JSON.
        String modelNum = this.outline.getModelNum();
        long modelId = MemberReader.findModelIdByNum(modelNum);
        long tarEntityId = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1;
        String tarEntityNum =outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        long sceneId = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
        long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
        long periodId = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
        long processId = outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p1;
        String processNum = outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2;
        // A null or empty source code throws before any lookup.
        if(StringUtils.isNotEmpty(virEntCode)){
            // Only the last underscore segment is used; "A_B" becomes "B".
            if (virEntCode.contains("_")) {
                virEntCode = virEntCode.substring(virEntCode.lastIndexOf("_") + 1);
            }
            IDNumberTreeNode entityMemberByNum = MemberReader.findEntityMemberByNum(modelNum, virEntCode);
            // The source must exist and be a non-leaf.
            if (entityMemberByNum.getId() == -1) {
                throw new RuntimeException(ResManager.loadKDString("指定分录来源组织编码无效。", "ScriptBuiltin_27", BCM_COMPUTING, new Object[0]));
            } else {
                try {
                    //来源组织不能是末级
                    if (entityMemberByNum.isLeaf()) {
                        throw new RuntimeException(ResManager.loadKDString("指定分录来源组织必须是合并节点。", "ScriptBuiltin_26", BCM_COMPUTING, new Object[0]));
                    }
                    // The target starts as the context entity and may be moved to its parent
                    // below.
                    IDNumberTreeNode targetEntitynumber = MemberReader.findEntityMemberById(modelNum, tarEntityId);
                    // Merge journal processes need a non-leaf target that differs from the source
                    // code.
                    if (MERGE_JOURNAL_BPS.contains(this.outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2)) {

                        //目标组织必须是合并节点
                        if (targetEntitynumber.isLeaf()) {
                            throw new RuntimeException(ResManager.loadKDString("指定分录目标组织必须是合并节点。", "ScriptBuiltin_28", BCM_COMPUTING, new Object[0]));
                        }
                        if (tarEntityNum.equals(virEntCode)) {
                            throw new RuntimeException(ResManager.loadKDString("当前组织和过程的组合不满足共享分录函数shareJournal的执行条件。", "ScriptBuiltin_33", BCM_COMPUTING, new Object[0]));
                        }
                    }

                    // A leaf target is allowed only for parent journal processes and is replaced
                    // by its parent; a non-leaf target under those processes is also moved to its
                    // parent.
                    if (targetEntitynumber.isLeaf()) {
                        if(PARENT_JOURNAL_BPS.contains(processNum)) {
                            if(!IDNumberTreeNode.NotFoundTreeNode.equals(targetEntitynumber.getParent())) {
                                tarEntityId = targetEntitynumber.getParent().getId();
                            }
                        }else {
                            throw new RuntimeException(ResManager.loadKDString("当前组织和过程的组合不满足共享分录函数shareJournal的执行条件。", "ScriptBuiltin_33", BCM_COMPUTING, new Object[0]));
                        }
                    } else {
                        if(PARENT_JOURNAL_BPS.contains(processNum) && !IDNumberTreeNode.NotFoundTreeNode.equals(targetEntitynumber.getParent())) {
                            tarEntityId = targetEntitynumber.getParent().getId();
                        }
                    }
                    // Argument order passed to shareEntry: model, source entity, target entity,
                    // scenario, year, period, process.
                    Object[] params = new Object[]{modelId, entityMemberByNum.getId(), tarEntityId, sceneId, yearId, periodId, processId};
                    OperationResult operationResult = (OperationResult)InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.adjust.CslSchemeAdjustShareHelper", "shareEntry", params);
                    // The message is parsed with ordered fields so the JSON keeps the service's
                    // key order.
                    JSONObject resultJson = JSONObject.parseObject(operationResult.getMessage(), new Feature[]{Feature.OrderedField});
                    // Error details are only logged; the parsed result is returned even when
                    // errors exist.
                    if (operationResult.getAllErrorInfo().size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
                            sb.append(errorInfo.getMessage()).append(";");
                        }
                        this.logger.info(String.format(ResManager.loadKDString("源组织%1$s共享到目标组织%2$s失败信息：", "ScriptBuiltin_29", BCM_COMPUTING, new Object[0]), virEntCode, targetEntitynumber.getNumber()) + sb);
                    }
                    return resultJson;
                } catch (Exception ex) {
                    // Every failure in the block, including the checks above, is rethrown wrapped
                    // in a new RuntimeException.
                    throw new RuntimeException(ex);
                }
            }

        }else{
            throw new RuntimeException(ResManager.loadKDString("缺失分录来源组织编码。", "ScriptBuiltin_25", BCM_COMPUTING, new Object[0]));
        }
    }


    /**
     * 获取股权投资信息
     * @param args 参数
     */
    @SuppressWarnings("unchecked")
    @KSMethod
    public JSONArray getOwnership(Object[] args) {
        // Delegates with this outline's context.
        return ScriptBuiltinHelper.getOwnership(this.outline, args);
    }

    /**
     * 获取组织的一条持股链
     * @param parent 上层组织编码
     * @param startEntity 开始下层组织编码
     * @param endEntity 结束下层组织编码
     * @return 持股链
     */
    @SuppressWarnings("unchecked")
    @KSMethod
    public JSONArray getOwnershipMap(String parent, String startEntity, String endEntity) {
        // Delegates the chain lookup from parent through the start and end entities.
        return ScriptBuiltinHelper.getOwnershipMap(this.outline, parent, startEntity, endEntity);
    }

    /**
     * 设置组织的持股比例
     * @param args 参数
     */
    @SuppressWarnings("unchecked")
    @KSMethod
    public void setOwnership(Object... args) {
        // Delegates writing the ownership ratios.
        ScriptBuiltinHelper.setOwnership(this.outline, args);
    }

    /**
     * 删除持股信息
     * @param args 参数
     */
    @SuppressWarnings("unchecked")
    @KSMethod
    public void delOwnership(Object... args) {
        // Delegates deleting the ownership entries.
        ScriptBuiltinHelper.delOwnership(this.outline, args);
    }


    /**
     * 获取拓展数据模型数据集合
     *
     * @param args 范围及字段参数
     * @return ScriptObject
     */
    @SuppressWarnings("unused")
    @KSMethod
    public ScriptObject getXDMSet(Object[] args) {
        // At least one argument is required; the rest are passed with their count to the extended
        // helper loaded by name.
        int argsNum = args.length;
        if (argsNum == 0) {
            throw new BizRuleException(ResManager.loadKDString("getXDMSet函数必需指定拓展数据模型编码或拓展数据模型字段范围参数。",
                    "ScriptBuiltin_45", BCM_COMPUTING, new Object[0]));
        }
        return (ScriptObject) InvokeUtils.invokeStaticMethod(
                "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getXDMSet",new Object[]
                        {args, argsNum, this.outline});
    }

    /**
     * 在公式或脚本的xRuns函数中对xDM模型的范围参数进行校验
     * @param args xRuns函数参数
     * @return true：第二个参数为拓展数据模型范围；false：未指定拓展数据模型范围
     */
    @KSMethod
    public Boolean checkXdmScope(Object[] args){
        // Three cases: fewer than two arguments or a first argument that is not an extended
        // dimension node throw; exactly two with a scope second means no expression and throws;
        // otherwise the result tells whether the second argument is an XDM scope.
        if (args.length < 2){
            throw new BizRuleException(ResManager.loadKDString("xRuns函数中必须指定拓展数据模型和计算表达式。",
                    "ScriptBuiltin_52", BCM_COMPUTING, new Object[0]));
        } else if (!(args[0] instanceof ScriptAllMemberExtDimensionNode)){
            throw new BizRuleException(ResManager.loadKDString("xRuns函数中必须指定拓展数据模型。",
                    "ScriptBuiltin_46", BCM_COMPUTING, new Object[0]));
        } else if (args.length == 2) {
            if (args[1] instanceof XDMScopeInfo) {
                throw new BizRuleException(ResManager.loadKDString("xRuns函数中必须指定计算表达式。",
                        "ScriptBuiltin_47", BCM_COMPUTING, new Object[0]));
            } else {
                return false;
            }
        } else if (args[1] instanceof XDMScopeInfo) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 新建拓展数据模型范围
     * @return 新建的扩展数据模型范围
     */
    @SuppressWarnings("unused")
    @KSMethod
    public ScopeInfo creatNewXdmScope(){
        // Returns a new, empty extended data model scope.
        return new XDMScopeInfo();
    }

    /**
     * xRuns函数：根据拓展数据模型的字段范围执行计算表达式
     * @param node 指定xDM模型
     * @param xRunsScope xRuns函数的范围参数
     * @param expressions 1至多条计算表达式
     */
    @SuppressWarnings("unchecked")
    @KSMethod
    public void xRuns(ScriptAllMemberExtDimensionNode node, XDMScopeInfo xRunsScope, String... expressions) {
        // Rejects calls whose node group type is not allowed for xRuns before the helper loaded by
        // name runs.
        ScriptBuiltinHelper.checkNormalModelMethod(this.outline, node.getGroupType(), "xRuns");
        InvokeUtils.invokeStaticMethod(
                "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "xRuns",
                new Object[]{this.outline, node, xRunsScope, expressions});
    }

    /**
     * 功能：拓展数据模型的同步计算。
     *
     * @param params 参数
     */
    @SuppressWarnings("unchecked")
    @KSMethod
    public void xSyn(Object[] params) {
        // The helper gets the instance's args field and the call's params, and returns the
        // expressions to compute.
        String[] expressions =(String[]) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "xSyn",new Object[]{this.outline,args,params});
        // Non-empty results run through computeSerial with an empty main dimension over the
        // context-only runtime scope, so batch mode applies to them.
        if(expressions.length!=0)
        computeSerial("fel", "", this.outline.getComputingContext().getRuntimeScope(null), expressions);
    }


    /**
     * 替换表达式中的虚拟成员
     *
     * @return 普通成员
     */
    private String[] replaceVirtualMem(String[] expressions) {
        // Replaces period and year placeholders with the context's current and previous members;
        // without scope items the input array is returned unchanged.
        String[] newExpressions = new String[expressions.length];
        ScriptDimension periodDim = ScriptDimension.create(DimTypesEnum.PERIOD.getNumber(), olapConnection, outline);
        ScriptDimension yearDim = ScriptDimension.create(DimTypesEnum.YEAR.getNumber(), olapConnection, outline);

        if (outline.getComputingContext().getScopeItems() == null) {
            return expressions;
        }

        // 期间处理
        String periodNam = "null", lastPeriod = "null";
        // Without a period in context both period values stay the literal "null", which is then
        // substituted into the text.
        if (outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()) != null) {
            Long periodId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()).p1;
            periodNam = outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()).p2;
            // A missing previous period also leaves the literal "null".
            ScriptMember lastPeriodMem = new ScriptMemberPeriodNode(periodNam, periodDim, periodId).lastPeriod();
            lastPeriod = lastPeriodMem == null ? "null" : lastPeriodMem.getNumber();
        }

        // 年处理
        String yearNam = "null", lastYear = "null";
        if (outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()) != null) {
            Long yearId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()).p1;
            yearNam = outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()).p2;
            ScriptMember lastYearMem = new ScriptMemberYearNode(yearNam, yearDim, yearId).lastYear();
            lastYear = lastYearMem == null ? "null" : lastYearMem.getNumber();
        }

        for (int i = 0; i < expressions.length; i++) {
            String temp = expressions[i];
            // A token needs a quote, comma or whitespace on both sides, so "'P@LastPeriod'"
            // matches but "XP@LastPeriod" does not.
            Pattern periodReg = Pattern.compile("[',\\s](P|Period){1}[.@](LastPeriod|CurrentPeriod){1}[',\\s]");
            Pattern yearReg = Pattern.compile("[',\\s](FY|Year){1}[.@](LastYear|CurrentYear){1}[',\\s]");
            Matcher periodMatch = periodReg.matcher(temp);
            Matcher yearMatch = yearReg.matcher(temp);

            // String.replace swaps every copy of the matched token, and the matcher is rebuilt on
            // the new text so tokens that shared a delimiter with a replaced one are found on the
            // next pass.
            while (periodMatch.find()) {
                String group = periodMatch.group();
                String newGroup;
                if (group.contains("LastPeriod")) {
                    newGroup = group.replace("LastPeriod", lastPeriod);
                } else {
                    newGroup = group.replace("CurrentPeriod", periodNam);
                }
                temp = temp.replace(group, newGroup);
                periodMatch = periodReg.matcher(temp);
            }

            // The year matcher was built on the text before period substitution; each matched
            // group is replaced in the current text and the matcher is then rebuilt on that text.
            while (yearMatch.find()) {
                String group = yearMatch.group();
                String newGroup;
                if (group.contains("LastYear")) {
                    newGroup = group.replace("LastYear", lastYear);
                } else {
                    newGroup = group.replace("CurrentYear", yearNam);
                }
                temp = temp.replace(group, newGroup);
                yearMatch = yearReg.matcher(temp);
            }

            newExpressions[i] = temp;
        }

        return newExpressions;
    }

    /**
     * 获取投资活动
     *
     * @param solution 方案
     * @param errset 自定义参数
     * @return JSONArray
     */
    @SuppressWarnings("unused")
    @KSMethod
    public JSONArray getInvestInfo(String solution, String ...errset) {
        // Delegates with the solution, this outline and the extra parameters.
        return ScriptBuiltinHelper.getInvestInfo(solution, this.outline, errset);
    }
}
