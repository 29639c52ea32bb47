/*
 * Static helpers behind the script built-in functions of the business rule engine: they build OLAP
 * compute, save and select commands from ScopeInfo filters, resolve which scope really applies,
 * and read or write cube data through an OlapConnection. Context values come from the
 * ComputingContext reached through IOutline, whose scope items pair a member id (p1) with a member
 * number (p2). Several functions validate their arguments and the rule's executeType, then hand
 * the work to static methods named by string through InvokeUtils. Merge-structure lookups run
 * dealDimStr, then supplyQueryParams, then getMergeStructInfo, and the result is cached per
 * thread.
 */
package kd.fi.bcm.computing.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.OlapMeasureHandleUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.LambdaParser;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.ScriptBuiltin;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptCellSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ScriptBuiltinHelper {
    /**
     * Upper bound on rows getCellSet accepts; a larger result is rejected with an exception rather
     * than wrapped.
     */
    public static final int cellSet_max_count = 100_000;
    /**
     * Process members for which copy requires a source entity, when one is given, to be written
     * with an underscore.
     */
    public static final List<String> SPECIAL_PROCESS = Arrays.asList("ADJ", "ARPT", "CADJ", "PRPT", "EJE","CC","CCADJ","CCTotal");
    /**
     * Processes for which shareJournal moves the target entity up to its parent.
     */
    public static final Set<String> PARENT_JOURNAL_BPS = Sets.newHashSet("ADJ", "CADJ", "EJE", "CCADJ");
    /**
     * Processes for which shareJournal requires a non-leaf target entity that differs from the
     * source entity.
     */
    public static final Set<String> MERGE_JOURNAL_BPS = Sets.newHashSet("ERAdj", "RAdj", "DADJ", "DEJE");
    /**
     * Full number to short number for entity, year, period and scenario, filled in the static
     * block; its keys are also the set of dimensions supplyQueryParams fills from context.
     */
    public static Map<String, String> NUM_SHORT_MAP = new HashMap(4);
    /**
     * Reverse of NUM_SHORT_MAP, so dealDimStr can accept either spelling of a dimension.
     */
    public static Map<String, String> SHORT_NUM_MAP = new HashMap(4);
    /**
     * Context dimensions that a scope passed to clear may not name, since clear takes them from
     * the running context.
     */
    public static Set<String> ruleDims = Sets.newHashSet(new String[]{PresetConstant.ENTITY_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM});
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ScriptBuiltin.class);

    static {
        // Both maps hold the same four pairs, one in each direction; adding a dimension here means
        // adding it to both so dealDimStr keeps accepting either form.
        NUM_SHORT_MAP.put(PresetConstant.ENTITY_DIM, DimTypesEnum.ENTITY.getShortNumber());
        NUM_SHORT_MAP.put(PresetConstant.FY_DIM, DimTypesEnum.YEAR.getShortNumber());
        NUM_SHORT_MAP.put(PresetConstant.PERIOD_DIM, DimTypesEnum.PERIOD.getShortNumber());
        NUM_SHORT_MAP.put(PresetConstant.SCENE_DIM, DimTypesEnum.SCENARIO.getShortNumber());
        SHORT_NUM_MAP.put(DimTypesEnum.ENTITY.getShortNumber(), PresetConstant.ENTITY_DIM);
        SHORT_NUM_MAP.put(DimTypesEnum.YEAR.getShortNumber(), PresetConstant.FY_DIM);
        SHORT_NUM_MAP.put(DimTypesEnum.PERIOD.getShortNumber(), PresetConstant.PERIOD_DIM);
        SHORT_NUM_MAP.put(DimTypesEnum.SCENARIO.getShortNumber(), PresetConstant.SCENE_DIM);
    }


    /**
     * Builds one ComputingCommandInfo per expression and wraps each in its own Level, so a batch
     * of N expressions adds N levels in argument order. Every command filters on the scope, uses
     * FMONEY as main measure, and splits the expression into left target and right formula, with
     * rounding joined onto the right side.
     */
    public static void createBatchCommands(String mainDimension, ScopeInfo scopeInfo, ComputingContext computingContext, BatchCommandInfo commands, String... expressions) {
        ComputingCommandInfo command = null;
        AbstractLambdaExpressionItem item = null;
        for (String expression : expressions) {
            // A fresh command and level on every pass, so expressions never share a command.
            command = new ComputingCommandInfo();
            command.setFilter((List<DimensionFilterItem>) scopeInfo.getFilters());
            command.setMainDimName(mainDimension);
            command.setMainMeaName("FMONEY");
            item = new FelLambdaExpressionItem();
            Pair<String, String> pair = LambdaParser.parseExpression(expression);
            item.setExpressLeft(pair.getLeft());
            item.setExpression(computingContext.joinRound(pair.getRight()));
            command.getExpressionItems().add(item);
            Level level = new Level();
            level.addCommand(command);
            commands.addLevel(level);
        }

    }

    /**
     * Unlike createBatchCommands, puts all expressions as items into a single command that shares
     * one filter, main dimension and FMONEY measure; the caller executes or batches it.
     */
    public static ComputingCommandInfo createCommands(String mainDimension, ScopeInfo scopeInfo, ComputingContext computingContext, String... expressions) {
        ComputingCommandInfo command = new ComputingCommandInfo();
        command.setFilter((List<DimensionFilterItem>) scopeInfo.getFilters());
        command.setMainDimName(mainDimension);
        command.setMainMeaName("FMONEY");
        for (String expression : expressions) {

            AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
            Pair<String, String> pair = LambdaParser.parseExpression(expression);
            item.setExpressLeft(pair.getLeft());
            item.setExpression(computingContext.joinRound(pair.getRight()));
            command.getExpressionItems().add(item);
        }
        return command;
    }

    /**
     * <p> 获取拥有该公司（组织）的所有公司（组织）信息</p>
     * 参数：
     * 1.组织编码（必须参数）；
     * 2.年（可选参数）；
     * 3.期间（可选参数）；
     * 4.场景（可选参数）。
     *
     * @param customParams 输入参数
     */
    public static JSONArray getOwnership(IOutline outline, Object[] customParams) {
        // Accepted counts are 1, 3 or 4; more than four reports the limit, while zero or two
        // reports a size error.
        if (customParams.length > 4) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "getOwnership", 4);
        }
        if (customParams.length != 3 && customParams.length != 4 && customParams.length != 1) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramSizeError"), "getOwnership");
        }
        return (JSONArray) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "getOwnership", new Object[]{outline, customParams});
    }

    /**
     * 补充股权
     * 参数：
     * 1、本位币权益比例
     * 2、集团无效权益比例
     * 3、母公司（编码）
     * 4、场景（可选）默认取当前上下文
     *
     * @param params 入参
     */
    public static void setOwnership(IOutline outline, Object[] params) {
        // Three or four parameters are required; the work runs only when the rule's executeType is
        // INVEST_ONLY.
        if (params.length > 4)
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "setOwnership", 4);
        if (params.length < 3)
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), "setOwnership", 3);

        Map<String, Object> args = outline.getBuiltin().getArgs();

        // Fails before the delegated call when the rule is not an invest-only rule, so nothing is
        // written for other rule types.
        checkExecuteType(args, "setOwnership");
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "setOwnership", new Object[]{outline, params});
    }


    /**
     * 清理股权信息，参数为 1 至 3 个
     *
     * @param params 入参
     */
    public static void delOwnership(IOutline outline, Object[] params) {
        // One to three parameters, and like setOwnership it only runs for INVEST_ONLY rules.
        if (params.length > 3)
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "delOwnership", 3);
        if (params.length < 1)
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), "delOwnership", 1);

        Map<String, Object> args = outline.getBuiltin().getArgs();
        checkExecuteType(args, "delOwnership");

        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "delOwnership", new Object[]{outline, params});
    }

    /**
     * 复制scope，并补充页面传入scope中表达式未引用且scope中不存在的维度
     */
    public static ScopeInfo getScopeInfo(ScopeInfo scope, ScopeInfo pageIncomeScope, String expression) {
        // The new scope holds the same filter item objects as the source scope, so later changes
        // to those items show in both.
        ScopeInfo newScope = new ScopeInfo();
        newScope.getFilters().addAll(scope.getFilters());
        if (pageIncomeScope != null) {
            Collection<DimensionFilterItem> filters = pageIncomeScope.getFilters();
            for (DimensionFilterItem filterItem : filters) {
                String dimNumber = filterItem.getName();
                // A page dimension counts as referenced when the expression contains its number
                // followed by "." or "@"; for a dimension named D, text holding "D@m" skips it and
                // the expression's own member wins.
                if (!(expression.contains(dimNumber + ".") || expression.contains(dimNumber + "@"))) {
                    // Groups the scope filters by whether their name equals this dimension; a TRUE
                    // key means the scope already fixes it, and the page value is not added.
                    Map<Boolean, Collection<DimensionFilterItem>> bothMap = scope.getFilters().stream().collect(Collectors.groupingBy(f -> f.getName().equals(dimNumber), Collectors.toCollection(Lists::newArrayList)));
                    if (!bothMap.containsKey(Boolean.TRUE)) {//元素单边维度添加到上下文
                        DimensionFilterItem item = new DimensionFilterItem();
                        item.setName(dimNumber);
                        item.getValues().addAll(filterItem.getValues());
                        newScope.getFilters().add(item);
                    }
                }
            }
        }
        return newScope;
    }

    /**
     * 检查scope的维度是否全部
     */
    public static void checkIncludeAllDim(ScopeInfo scope, String modelNum) {
        // Sizes are compared first, so the name search only runs when the scope has a different
        // number of filters than the model has dimensions; the first missing dimension found is
        // reported with the scope text.
        @SuppressWarnings("unchecked")
        Collection<String> dimNumbers = MemberReader.getDimensionShortNumber2NumberMap(modelNum).values();
        Collection<DimensionFilterItem> targetFilters = scope.getFilters();
        if (dimNumbers.size() != targetFilters.size()) {
            List<String> targetNames = targetFilters.stream().map(DimensionFilterItem::getName).collect(Collectors.toList());
            dimNumbers.forEach(dimNumber -> {
                if (!targetNames.contains(dimNumber)) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("维度指定不全，请设置维度[%s]成员值，", "ScriptBuiltin_9", "fi-bcm-computing", new Object[0]), dimNumber) + scope);
                }
            });

        }
    }

    /**
     * 从指定scope中获取真正生效的scope，
     */
    public static ScopeInfo getTargetScope(ScopeInfo scopeInfo, IOutline outline) {
        // The runtime scope built from null is the fixed scope of the running context; the given
        // scope may only add dimensions it does not already fix.
        ScopeInfo fixScope = outline.getComputingContext().getRuntimeScope(null);
        Collection<DimensionFilterItem> fixFilters = fixScope.getFilters();
        List<String> fixNames = fixFilters.stream().map(DimensionFilterItem::getName).collect(Collectors.toList());
        Collection<DimensionFilterItem> filters = scopeInfo.getFilters();
        filters.forEach(f -> {
            String key = f.getName();
            if (fixNames.contains(key)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("FixScope已指定维度（%s），请检查scope:", "ScriptBuiltin_8", "fi-bcm-computing", new Object[0]), key) + scopeInfo);
            }
        });
        // After merging, every model dimension must have a filter, otherwise checkIncludeAllDim
        // throws.
        ScopeInfo targetScope = ScopeInfo.mergeReduce(scopeInfo, fixScope);
        checkIncludeAllDim(targetScope, outline.getModelNum());
        return targetScope;
    }

    /**
     * Rewrites process values in place on the given scope's filter items: EIRpt becomes IRpt and
     * ERAdj becomes RAdj, other values stay; a null scope is ignored.
     */
    public static void handleProcess(ScopeInfo scope) {
        if (scope != null) {
            scope.getFilters().forEach(f -> {
                if (f.getName().equals(PresetConstant.PROCESS_DIM)) {
                    f.getValues().replaceAll(e -> {
                        if ("EIRpt".equals(e)) return "IRpt";
                        else if ("ERAdj".equals(e)) return "RAdj";
                        return e;
                    });
                }
            });
        }
    }

    /**
     * Fills the caller's dims and dimMembers lists in filter order as output, and returns a save
     * command whose dimensions follow that same order with the money field as the only measure.
     * Each filter must hold exactly one value; zero or several values throw.
     */
    public static SaveCommandInfo createCommand(ScopeInfo scopeInfo, ComputingContext computingContext, Collection<DimensionFilterItem> targetFilters, List<String> dims, List<String> dimMembers) {
        // Runs before handleProcess, so the check sees the process values as the caller passed
        // them.
        computingContext.checkHasModifiedGlobalScopeInfo(scopeInfo);

        // The process rewrite changes the same filter items doSave later reads, so the saved
        // member is the rewritten one.
        handleProcess(scopeInfo);

        targetFilters.forEach(f -> {
            String key = f.getName();
            List<String> values = f.getValues();
            if (values.size() == 1) {//单点
                dims.add(key);
                dimMembers.add(values.get(0));
            } else {
                throw new BizRuleException(String.format(ResManager.loadKDString("维度[%s]成员值不唯一，请修改scope:", "ScriptBuiltin_10", "fi-bcm-computing", new Object[0]), key) + scopeInfo);
            }
        });
        SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
        saveCommandInfo.setDimensions(dims.toArray(new String[]{}));
        saveCommandInfo.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        return saveCommandInfo;
    }

    /**
     * Loads cube data for a scope into a ScriptCellSet. Filters with several values stay as
     * selected dimensions and are recorded in memberMap; single-valued filters become fixed
     * dimensions and are removed from the selection; filters with no values are ignored and their
     * dimension stays selected.
     */
    public static ScriptCellSet getCellSet(ScopeInfo scopeInfo, boolean isSelectAll, String isAsc, IOutline outline, OlapConnection olapConnection) {
        //维度短编码-维度编码
        Map<String, String> dimShort2NumMap = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        List<String> selectDims = new ArrayList<>(dimShort2NumMap.values());
        Collection<DimensionFilterItem> targetFilters = scopeInfo.getFilters();//获取指定的上下文
        List<DimensionFilterItem> fixDims = new ArrayList<>();
        HashMap<String, Set<String>> memberMap = new HashMap<>();
        SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
        for (DimensionFilterItem f : targetFilters) {
            String key = f.getName();
            List<String> values = f.getValues();
            int size = values.size();
            if (size > 1) {
                selectCommandInfo.addFilter(key, values.toArray(new String[]{}));
                memberMap.put(key, new HashSet<>(values));
            } else if (size == 1) {
                fixDims.add(new DimensionFilterItem(key, values));//单点
                // Removing the single-valued dimension means the cell set's rows vary only over
                // the remaining dimensions, while the filter still restricts the query.
                selectDims.remove(key);
                selectCommandInfo.addFilter(key, values.toArray(new String[]{}));
            }
        }
        //全维度csl扩展
        if (selectDims.size() == 0 || isSelectAll) {
            selectDims = new ArrayList<>(MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values());
            fixDims.clear();
            memberMap.clear();
        }
        selectCommandInfo.addDims(selectDims.toArray(new String[]{}));
        selectCommandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        OlapCommand olapCommand = new OlapCommand(olapConnection, selectCommandInfo);
        CellSet cellSet = olapCommand.executeCellSet(StringMetadataBuilder.INSTANCE);
        // Checked after the query runs, so the full result is loaded before the limit applies;
        // 100,001 rows throws, 100,000 passes.
        if (cellSet.getCount() > cellSet_max_count) {
            throw new BizRuleException(String.format("getCellSet load data count must less than %d ,but count is %d", cellSet_max_count, cellSet.getCount()));
        }
        // A null sort argument builds the cell set without an order flag; "ASC" passes true,
        // "DESC" passes false, and the match is case sensitive, so "asc" is rejected.
        if (isAsc == null) {
            return new ScriptCellSet(olapConnection, cellSet, fixDims, selectDims, memberMap, dimShort2NumMap, outline.getComputingContext());
        }
        if ("ASC".equals(isAsc)) {
            return new ScriptCellSet(olapConnection, cellSet, fixDims, selectDims, memberMap, dimShort2NumMap, outline.getComputingContext(), true);
        }
        if ("DESC".equals(isAsc)) {
            return new ScriptCellSet(olapConnection, cellSet, fixDims, selectDims, memberMap, dimShort2NumMap, outline.getComputingContext(), false);
        } else {
            throw new BizRuleException(String.format(ResManager.loadKDString("无效的排序参数[%s],排序参数仅支持[ASC/DESC]", "ScriptBuiltin_34", "fi-bcm-computing", new Object[0]), isAsc));
        }
    }

    /**
     * 说明：根据入参指定各维度值
     */
    public static Map<String, Pair<String, Long>> dealDimStr(String dimStr) {

        // Parses "dim@member" pairs separated by commas into full dimension number mapped to
        // (member number, 0). The 0 id tells getMergeStructInfo to resolve the entity by its
        // number; an empty string returns an empty map so all four dimensions come from context.
        Map<String, Pair<String, Long>> memberMap = new HashMap<>(4);
        if (StringUtils.isEmpty(dimStr)) {
            return memberMap;
        }

        String[] splits = dimStr.split(",");
        String dim, mem;

        for (String split : splits) {
            // Every part must contain "@", otherwise the whole call fails.
            if (!split.contains("@")) {
                throw new BizRuleException("dimension or member missed!!!");
            }

            String[] temps = split.split("@");
            dim = temps[0];
            mem = temps[1];

            // A full number from NUM_SHORT_MAP is kept as is; a short number is translated through
            // SHORT_NUM_MAP; anything else throws, so only the four mapped dimensions are
            // accepted. A later part for the same dimension overwrites an earlier one.
            if (NUM_SHORT_MAP.containsKey(dim)) {
                memberMap.put(dim, Pair.of(mem, 0L));
            } else {
                String key = SHORT_NUM_MAP.get(dim);
                if (key == null) {
                    throw new BizRuleException("only support scenario,year,period,entity!!!");
                }
                memberMap.put(key, Pair.of(mem, 0L));
            }
        }
        return memberMap;
    }

    /**
     * 说明：未指定的维度由上下文补充参数
     */
    public static void supplyQueryParams(Map<String, Pair<String, Long>> queryParams, Map<String, Object> args) {

        // Fills each of the four dimensions the caller left out with (number p2, id p1) from the
        // context in args under "ctx". A dimension the caller gave keeps id 0, while a
        // context-filled one carries its real id.
        Map<String, kd.fi.bcm.common.Pair<Long, String>> scopeItems = ((ComputingContext) args.get("ctx")).getScopeItems();
        NUM_SHORT_MAP.forEach((key, value) -> {
            if (queryParams.get(key) == null) {
                queryParams.put(key, Pair.of(scopeItems.get(key).p2, scopeItems.get(key).p1));
            }
        });
    }

    /**
     * 说明：公共方法，校验并获取合并结构信息
     */
    public static Map<String, Object> getMergeStructInfo(Map<String, Pair<String, Long>> queryParams, IOutline outline) {

        // The result always has isParent; when it is TRUE it also carries info, ds and, when
        // organisation version info exists, ct.
        Map<String, Object> map = new HashMap<>(2);
        String parentNum = "", currentNum = "";
        // An id of 0 means the entity came from dealDimStr as text and must be written
        // "parent_child"; for example "P1_C1" gives parent P1 and current C1, and the pair is
        // checked against the entity tree.
        if (queryParams.get(PresetConstant.ENTITY_DIM).getRight() == 0) {
            String entityStr = queryParams.get(PresetConstant.ENTITY_DIM).getLeft();
            if (!entityStr.contains("_")) {
                throw new BizRuleException("need appoint a parent entity!!!");
            }

            String[] splits = entityStr.split("_");
            // Only one underscore is accepted; "A_B_C" splits into three parts and is rejected.
            if (splits.length > 2) {
                throw new BizRuleException("entity only support parent_child!!!");
            }

            String parent = splits[0];
            currentNum = splits[1];

            QFBuilder range = new QFBuilder("model.number", "=", outline.getModelNum());
            range = range.add("number", "=", currentNum)
                    .add("parent.number", "=", parent);
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "parent.number", range.toArray());
            // No tree row with that number under that parent means the pair is not a parent/child
            // link, and only isParent FALSE is returned.
            if (dyn == null) {
                map.put("isParent", Boolean.FALSE);
                return map;
            }
            parentNum = dyn.getString("parent.number");
        } else {
            // With a real id from context the node is read from the member cache; a root entity
            // keeps an empty parent number.
            IDNumberTreeNode node = MemberReader.findMemberById(outline.getModelNum(), "bcm_entitymembertree", queryParams.get(PresetConstant.ENTITY_DIM).getRight());
            if (node.getParent() != null) {
                parentNum = node.getParent().getNumber();
            }
            currentNum = node.getNumber();
        }
        // Cache key built from model, current, parent, scenario, year and period numbers, so one
        // lookup serves repeated calls for the same combination in the thread cache.
        String key = outline.getModelNum() + "|" + currentNum + "|" + parentNum + "|"
                + queryParams.get(PresetConstant.SCENE_DIM).getLeft() + "|"
                + queryParams.get(PresetConstant.FY_DIM).getLeft() +"|"
                + queryParams.get(PresetConstant.PERIOD_DIM).getLeft();

        map.put("isParent", Boolean.TRUE);

        // Effectively final copies so the lambda below can capture the values computed in either
        // branch.
        String currentNum2 = currentNum;
        String parentNum2 = parentNum;
        Map<String, Object> infoMap = ThreadCache.get(key, () -> {
            String fields = "mergemethod.number,ismerge,userdefined1,userdefined2,userdefined3";
            QFBuilder range1 = new QFBuilder("model.number", "=", outline.getModelNum());
            range1.add("orgnumber", "=", currentNum2);
            range1.add("orgpnumber", "=", parentNum2);
            range1.and("scenario.number", "=", queryParams.get(PresetConstant.SCENE_DIM).getLeft());
            range1.and("year.number", "=", queryParams.get(PresetConstant.FY_DIM).getLeft());
            range1.and("period.number", "=", queryParams.get(PresetConstant.PERIOD_DIM).getLeft());
            // Merge structure row for this parent/child pair and context period; may be null,
            // which getConAttr handles for cm, as and ud1 to ud3.
            DynamicObject info2 = BusinessDataServiceHelper.loadSingle("bcm_mergestructinfo", fields, range1.toArray());
            Long orgId = MemberReader.findEntityMemberByNum(outline.getModelNum(), currentNum2).getId();
            Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
            Long yearId = MemberReader.findFyMemberByNum(outline.getModelNum(), queryParams.get(PresetConstant.FY_DIM).getLeft()).getId();
            Long periodId = MemberReader.findPeriodMemberByNum(outline.getModelNum(), queryParams.get(PresetConstant.PERIOD_DIM).getLeft()).getId();
            Long sceneId = MemberReader.findScenaMemberByNum(outline.getModelNum(), queryParams.get(PresetConstant.SCENE_DIM).getLeft()).getId();
            Map<String, Object> tempMap = new HashMap<>(3);
            tempMap.put("info", info2);
            DynamicObject orgBizInfo = EntityVersioningUtil.getOrgBizInfo(orgId, modelId, yearId, periodId);
            // ct is written only when version info exists, so getConAttr("ct") may return null. A
            // change type that has a non-empty old code is reported by that old code, otherwise by
            // its raw value.
            if (orgBizInfo != null) {//组织没有生效信息可以不抛异常
                String changetype = orgBizInfo.getString("bizchangerds.changetype");
                OrgBizChangeTypeEnum orgBizChangeTypeEnum = OrgBizChangeTypeEnum.getEnumByValue4Rule(changetype);
                if (orgBizChangeTypeEnum != null && StringUtils.isNotEmpty(orgBizChangeTypeEnum.getOldCode())) {//兼容原规则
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
            DynamicObject mergeobj = BusinessDataServiceHelper.loadSingle("bcm_mergesetentity", "mergedatasource", qf.toArray());
            // ds prefers the merge setting row; without one, a non-leaf organisation with version
            // info gets the SIRpt index and everything else gets "-1".
            if (mergeobj != null) {
                tempMap.put("ds", mergeobj.getString("mergedatasource"));
            } else {
                if (orgBizInfo != null && !orgBizInfo.getBoolean("isleaf")) {
                    tempMap.put("ds", MergeDataSourceEnum.SIRpt.getIndex());
                } else {
                    tempMap.put("ds", "-1");
                }
            }

            return tempMap;
        });
        map.putAll(infoMap);

        return map;
    }

    /**
     * 读取合并结构属性：ds 合并数据源、ct 变动类型、cm 合并方法、as 是否合并、ud1~ud3 自定义属性
     */
    public static String getConAttr(Object[] args, Map<String, Object> contextArgs, IOutline outline) {

        // Reads one merge-structure attribute for the context entity, optionally overridden by a
        // second argument in dealDimStr format. ds and ct are returned as stored; the others need
        // a real parent link and default as described below.
        String result = "";
        DynamicObject structInfo = null;

        // One or two arguments only; each is turned into text with toString, so a null element
        // fails there.
        if (args == null || args.length == 0 || args.length > 2) {
            throw new BizRuleException(ResManager.loadKDString("参数传入有误", "ScriptBuiltin_13", "fi-bcm-computing", new Object[0]));
        }

        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = args[i].toString();
        }

        // Attribute codes are matched without regard to case, using English rules so the lowering
        // does not depend on the server locale.
        String attrCode = params[0].toLowerCase(Locale.ENGLISH);
        String dimStr = "";
        if (params.length == 2) {
            dimStr = params[1];
        }

        Map<String, Pair<String, Long>> queryParams = dealDimStr(dimStr);
        supplyQueryParams(queryParams, contextArgs);
        Map<String, Object> structInfoMap = getMergeStructInfo(queryParams, outline);
        if ("ds".equals(attrCode)) {
            return (String) structInfoMap.get("ds");
        } else if ("ct".equals(attrCode)) {
            return (String) structInfoMap.get("ct");
        } else {
            // A missing parent link yields the text "null", not a null reference, for every
            // attribute except ds and ct.
            if (!(Boolean) structInfoMap.get("isParent")) {
                return "null";
            }

            if (structInfoMap.get("info") == null) {
                // With no merge structure row, "as" defaults to "Y" and all other attributes
                // return an empty string.
                return "as".equals(attrCode) ? "Y" : result;
            } else {
                structInfo = (DynamicObject) structInfoMap.get("info");

                switch (attrCode) {
                    case "cm":
                        // A missing merge method gives "None"; ud1 to ud3 stay empty when their
                        // field is blank, and an unknown code also returns empty.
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
                    case "ud1":
                        String userdefined1 = structInfo.getString("userdefined1");
                        if (StringUtils.isNotEmpty(userdefined1)) {
                            result = userdefined1;
                        }
                        break;
                    case "ud2":
                        String userdefined2 = structInfo.getString("userdefined2");
                        if (StringUtils.isNotEmpty(userdefined2)) {
                            result = userdefined2;
                        }
                        break;
                    case "ud3":
                        String userdefined3 = structInfo.getString("userdefined3");
                        if (StringUtils.isNotEmpty(userdefined3)) {
                            result = userdefined3;
                        }
                        break;
                }

                return result;
            }

        }

    }

    /**
     * Writes one value to a single cube cell. The value is first normalised by
     * OlapMeasureHandleUtil and rounded by the context, then written in one row whose first slot
     * is the value and whose following slots are the member of each dimension in the order
     * createCommand listed them.
     */
    public static void doSave(ScopeInfo scopeInfo, Object value, IOutline outline, OlapConnection olapConnection) {
        ComputingContext computingContext = outline.getComputingContext();
        value = computingContext.executeRound(OlapMeasureHandleUtil.handleMeasure(value));
        Collection<DimensionFilterItem> targetFilters = scopeInfo.getFilters();
        List<String> dims = new ArrayList<>();
        List<String> dimMembers = new ArrayList<>();
        // Every filter must be single-valued here; createCommand throws for any filter with
        // several members, so doSave never writes a range.
        SaveCommandInfo saveCommandInfo = ScriptBuiltinHelper.createCommand(scopeInfo, computingContext, targetFilters, dims, dimMembers);
        OlapCommand cmd = new OlapCommand(olapConnection, saveCommandInfo);
        OlapComTraceUtil.setTraceId(saveCommandInfo);
        // The writer is closed by try-with-resources after the flush, even when setValues or flush
        // throws.
        try (OlapDataWriter writer = cmd.CreateWriter()) {
            Object[] values = new Object[targetFilters.size() + 1];
            values[0] = value;
            // Slot i holds the member of dimension i-1; for filters (A=a1, B=b1) the row is
            // [value, a1, b1].
            for (int i = 1; i < targetFilters.size() + 1; ++i) {
                values[i] = dimMembers.get(i - 1);
            }
            writer.setValues(values);
            writer.flush();
        }
    }

    /**
     * Clears cube data for the running context, optionally narrowed by a scope over non-context
     * dimensions. If any of the six context numbers is missing the call returns without doing
     * anything.
     */
    public static void clear(ScopeInfo scope, IOutline outline) {
        String modelNum = outline.getModelNum();
        String entity = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        String scenario = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2;
        String year = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2;
        String period = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
        String process = outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2;
        String currency = outline.getComputingContext().getScopeItems().get(PresetConstant.CURRENCY_DIM).p2;
        if (((entity == null || year == null || period == null) || scenario == null || currency == null) || process == null) {
            return;
        }

        if (scope != null) {
            // Each scope filter must be outside ruleDims and its first value must resolve to a
            // member; an id of -1 means the member was not found and the call fails before any
            // data is cleared.
            scope.getFilters().iterator().forEachRemaining(e -> {
                if (ruleDims.contains(e.getName())) {
                    throw new BizRuleException(ResManager.loadKDString("scope范围与上下文冲突", "ScriptBuiltin_14", "fi-bcm-computing", new Object[0]));
                }
                Long memberId = MemberReader.findMemberByNumber(modelNum, e.getName(), e.getValues().get(0)).getId();
                if (memberId == -1L) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("维度%1$sd的成员%2$s不存在，请修改scope", "ScriptBuiltin_15", "fi-bcm-computing", new Object[0]), e.getName(), e.getValues().get(0)));
                }

            });
        }
        List<String> errors = new ArrayList<>(10);
        // The clean runs through BatchProcessHelper.handleSync and returns error texts; only the
        // first one is raised, the rest are dropped.
        BatchProcessHelper.handleSync(() -> {
            errors.addAll((Collection<? extends String>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.olap.verify.OlapDataCleanServiceHelper", "cleanOlapData", new Object[]{modelNum, entity, scenario, year, period, currency, process, scope}));
        });
        if (errors.size() > 0) {
            throw new BizRuleException(errors.get(0));
        }
    }

    /**
     * 获取上一年期间信息
     */
    public static String getLastYearEnd(IOutline outline) {
        String modelNum = outline.getModelNum();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        // Context ids are passed as model, scenario, year, period; the service returns (last
        // period id, year number), where a period id of 0 means no earlier period exists.
        Long sceneId = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
        Long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
        Long periodId = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
        Object[] params = {modelId, sceneId, yearId, periodId};
        Pair<Long, String> res = (Pair<Long, String>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.carry.CarryServiceHelper", "getCarryLast", params);
        if (res.getLeft() == 0) {
            throw new BizRuleException(ResManager.loadKDString("所选财年期间为当前体系的第一个财年期间，请选择其他财年期间后重试。", "ScriptBuiltin_20", "fi-bcm-computing", new Object[0]));
        }
        String lastPeriodNum = MemberReader.findPeriodMemberById(modelNum, res.getLeft()).getNumber();
        // Result uses the same "dim@member" form scripts pass elsewhere: "FY@" plus the year, then
        // ",P@" plus the period number.
        return "FY@" + res.getRight() + ",P@" + lastPeriodNum;
    }

    /**
     * 获取指定组织上一期间
     */
    public static String getEntityLastPeriod(IOutline outline, String entity) {
        String modelNum = outline.getModelNum();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Long sceneId = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
        Long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
        Long periodId = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
        Object[] params = {modelId, sceneId, yearId, periodId, MemberReader.findEntityMemberByNum(modelNum, entity).getId()};
        Pair<Long, String> res = (Pair<Long, String>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.carry.CarryServiceHelper", "getEntityCarryLast", params);
        if (res.getLeft() == 0) {
            throw new BizRuleException(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ScriptBuiltin_18", "fi-bcm-computing", new Object[0]));
        }
        String lastPeriodNum = MemberReader.findPeriodMemberById(modelNum, res.getLeft()).getNumber();
        return "FY@" + res.getRight() + ",P@" + lastPeriodNum;
    }

    /**
     * 获取指定科目上一期间
     */
    public static String getAccountLastPeriod(IOutline outline, String account) {
        String modelNum = outline.getModelNum();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Long sceneId = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
        Long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
        Long periodId = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
        Object[] params = {modelId, sceneId, yearId, periodId, MemberReader.findMemberByNumber(modelNum, PresetConstant.ACCOUNT_DIM, account).getId()};
        Pair<Long, String> res = (Pair<Long, String>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.carry.CarryServiceHelper", "getAccountCarryLast", params);
        if (res.getLeft() == 0) {
            throw new BizRuleException(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ScriptBuiltin_18", "fi-bcm-computing", new Object[0]));
        }
        String lastPeriodNum = MemberReader.findPeriodMemberById(modelNum, res.getLeft()).getNumber();
        return "FY@" + res.getRight() + ",P@" + lastPeriodNum;
    }

    /**
     * 获取指定组织指定科目上一期间
     */
    public static String getSpecialLastPeriod(IOutline outline, String entity, String account) {
        String modelNum = outline.getModelNum();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Long sceneId = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
        Long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
        Long periodId = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
        Object[] params = {modelId, sceneId, yearId, periodId, MemberReader.findEntityMemberByNum(modelNum, entity).getId(), MemberReader.findMemberByNumber(modelNum, PresetConstant.ACCOUNT_DIM, account).getId()};
        Pair<Long, String> res = (Pair<Long, String>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.carry.CarryServiceHelper", "getSpecialCarryLast", params);
        if (res.getLeft() == 0) {
            throw new BizRuleException(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ScriptBuiltin_18", "fi-bcm-computing", new Object[0]));
        }
        String lastPeriodNum = MemberReader.findPeriodMemberById(modelNum, res.getLeft()).getNumber();
        return "FY@" + res.getRight() + ",P@" + lastPeriodNum;
    }

    /**
     * Runs any command without reading a result inside an "olap-compute" trace span; the trace id
     * is attached before execution so the OLAP call can be correlated, and the span closes when
     * the block ends.
     */
    public static void executeOlapCommand(final CommandInfo command, final OlapConnection olapConnection) {
        try (
                TraceSpan ts = Tracer.create("olap-compute", "olap-compute")) {
            OlapCommand cmd = new OlapCommand(olapConnection, command);
            OlapComTraceUtil.setTraceId(command);
            cmd.executeNonQuery();
        }
    }

    /**
     * Copies data into the current entity from a source combination written as "dim@member" or
     * "dim.member" parts separated by commas. Only a String source does work; null or a ScopeInfo
     * throws, and other types fall through without action.
     */
    public static void copy(Object rightExpression, ScopeInfo scope, IOutline outline, OlapConnection olapConnection) {
        if (rightExpression == null || rightExpression instanceof ScopeInfo) {
            throw new BizRuleException(ResManager.loadKDString("未指定来源维度组合。", "ScriptBuiltin_23", "fi-bcm-computing", new Object[0]));
        }
        if (rightExpression instanceof String) {
            if (StringUtils.isEmpty(rightExpression.toString())) {
                throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合与当前上下文维度组合重复，不可复制。", "ScriptBuiltin_21", "fi-bcm-computing", new Object[0]));
            }
            Set<String> numbers = new HashSet<>();
            // Accepts both full and short numbers for the six context dimensions; no other
            // dimension may appear in the source text.
            numbers.addAll(Arrays.asList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.SCENARIO.getNumber()));
            numbers.addAll(Arrays.asList(DimTypesEnum.ENTITY.getShortNumber(), DimTypesEnum.YEAR.getShortNumber(), DimTypesEnum.PERIOD.getShortNumber(), DimTypesEnum.CURRENCY.getShortNumber(), DimTypesEnum.PROCESS.getShortNumber(), DimTypesEnum.SCENARIO.getShortNumber()));

            Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());

            String[] splits;
            String value = rightExpression.toString().trim();//逗号隔开code@value
            Map<String, String> dimValueMap = new HashMap<>(16);
            splits = value.split(",");
            String dim, mem, sourceEntity = "";
            for (String split : splits) {
                String comma = "";
                // "@" is checked first, so a part holding both separators is split on "@";
                // Pattern.quote keeps "." from acting as a regex wildcard.
                if (split.indexOf("@") > -1) {
                    comma = "@";
                } else if (split.indexOf(".") > -1) {
                    comma = ".";
                }
                if (StringUtils.isEmpty(comma)) {
                    throw new BizRuleException(ResManager.loadKDString("维度或成员编码为空。", "ScriptBuiltin_22", "fi-bcm-computing", new Object[0]));
                }
                String[] dimAndMem = split.split(Pattern.quote(comma));
                dim = dimAndMem[0];
                mem = dimAndMem[1];

                if (!numbers.contains(dim)) {
                    throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合格式不对。", "ScriptBuiltin_24", "fi-bcm-computing", new Object[0]));
                }
                if (SysDimensionEnum.Entity.getNumber().equals(dim) || SysDimensionEnum.Entity.getShortnumber().equals(dim)) {
                    sourceEntity = mem;
                }
                // Short numbers are mapped to full numbers so they match the context scope item
                // keys used below.
                if (shortNums.get(dim) != null) {
                    dim = shortNums.get(dim);
                }
                dimValueMap.put(dim, mem);
            }

            StringBuilder sourceStr = new StringBuilder();
            StringBuilder targetStr = new StringBuilder();
            outline.getComputingContext().getScopeItems();
            // Builds the source and target key strings over the same context dimensions, source
            // values taking overrides from the text; identical strings mean the copy would read
            // and write the same cells, which is rejected.
            outline.getComputingContext().getScopeItems().forEach((key, val) -> {
                String sourceVal = dimValueMap.get(key) == null ? val.p2 : dimValueMap.get(key);
                sourceStr.append(key).append(sourceVal).append("|");
                targetStr.append(key).append(val.p2).append("|");
            });
            if (sourceStr.toString().equals(targetStr.toString())) {
                throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合与当前上下文维度组合重复，不可复制。", "ScriptBuiltin_21", "fi-bcm-computing", new Object[0]));
            }
            // Under the special processes, a source entity named in the text must contain "_"; a
            // plain entity number there is rejected.
            if (SPECIAL_PROCESS.contains(outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2)) {
                if (StringUtils.isNotEmpty(sourceEntity) && !sourceEntity.contains("_")) {
                    throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合的组织和过程不匹配。", "ScriptBuiltin_24", "fi-bcm-computing", new Object[0]));
                }
            }

            // 组装命令参数
            ComputingCommandInfo command = new ComputingCommandInfo();
            if (scope != null) {
                List<DimensionFilterItem> ctxFilters = (List<DimensionFilterItem>) scope.getFilters();
                for (DimensionFilterItem ctxFilter : ctxFilters) {
                    // The extra scope may only narrow non-context dimensions; a context dimension
                    // in it would clash with the runtime scope built next.
                    if (numbers.contains(ctxFilter.getName())) {
                        throw new BizRuleException(ResManager.loadKDString("copy函数中的scope参数的范围不能含有上下文维度。", "ScriptBuiltin_55", "fi-bcm-computing", new Object[0]));
                    }
                }
            }
            scope = outline.getComputingContext().getRuntimeScope(scope);
            List<DimensionFilterItem> ctxFilters = (List<DimensionFilterItem>) scope.getFilters();
            // The entity filter is removed because the target entity is given by the expression's
            // left side instead.
            ctxFilters.removeIf(f -> f.getName().equals(PresetConstant.ENTITY_DIM));
            command.setFilter(ctxFilters);
            command.setMainDimName("");
            command.setMainMeaName("FMONEY");
            AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
            item.setExpressLeft("E@" + outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
            StringBuilder right = new StringBuilder();
            // Right side is v('<source text>') and, when the text names no entity, ",E@<current
            // entity>" is appended inside the quotes; source "X@a" becomes v('X@a,E@<current
            // entity>').
            right.append("v('");
            right.append(rightExpression);
            if (StringUtils.isEmpty(sourceEntity)) {
                right.append(",E@");
                right.append(outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
            }
            right.append("')");
            item.setExpression(right.toString());
            command.getExpressionItems().add(item);
            executeOlapCommand(command, olapConnection);
        }
    }

    /**
     * Shares journal entries from a non-leaf source entity to the context entity, or to its parent
     * for the processes in PARENT_JOURNAL_BPS, and returns the service message parsed as JSON with
     * field order kept. Errors reported by the service are only logged; exceptions are wrapped in
     * BizRuleException.
     */
    public static JSONObject shareJournal(String virEntCode, IOutline outline) {
        String modelNum = outline.getModelNum();
        long modelId = MemberReader.findModelIdByNum(modelNum);
        long tarEntityId = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1;
        String tarEntityNum = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        long sceneId = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
        long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
        long periodId = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
        long processId = outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p1;
        String processNum = outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2;
        if (StringUtils.isEmpty(virEntCode))
            throw new BizRuleException(ResManager.loadKDString("缺失分录来源组织编码。", "ScriptBuiltin_25", "fi-bcm-computing", new Object[0]));
        // Only the part after the last underscore is used, so "P1_C1" becomes "C1".
        if (virEntCode.contains("_")) {
            virEntCode = virEntCode.substring(virEntCode.lastIndexOf("_") + 1);
        }
        IDNumberTreeNode entityMemberByNum = MemberReader.findEntityMemberByNum(modelNum, virEntCode);
        if (entityMemberByNum.getId() == -1L) {
            throw new BizRuleException(ResManager.loadKDString("指定分录来源组织编码无效。", "ScriptBuiltin_27", "fi-bcm-computing", new Object[0]));
        }
        try {
            if (!entityMemberByNum.isLeaf()) {
                //目标组织
                IDNumberTreeNode targetEntitynumber = MemberReader.findEntityMemberById(modelNum, tarEntityId);
                // For processes in MERGE_JOURNAL_BPS the target must be non-leaf and must differ
                // from the source; a leaf target therefore never reaches the leaf branch below
                // with these processes.
                if (MERGE_JOURNAL_BPS.contains(processNum)) {
                    if (targetEntitynumber.isLeaf()) {
                        throw new BizRuleException(ResManager.loadKDString("指定分录目标组织必须是合并节点。", "ScriptBuiltin_28", "fi-bcm-computing", new Object[0]));
                    }
                    if (tarEntityNum.equals(virEntCode)) {
                        throw new BizRuleException(ResManager.loadKDString("当前组织和过程的组合不满足共享分录函数shareJournal的执行条件。", "ScriptBuiltin_33", "fi-bcm-computing", new Object[0]));
                    }
                }
                // A leaf target is only allowed for PARENT_JOURNAL_BPS processes, and then its
                // parent becomes the target; for a non-leaf target the parent is used only under
                // those same processes. The id is kept when the parent is the not-found node.
                if (targetEntitynumber.isLeaf()) {
                    if (!PARENT_JOURNAL_BPS.contains(processNum)) {
                        throw new BizRuleException(ResManager.loadKDString("当前组织和过程的组合不满足共享分录函数shareJournal的执行条件。", "ScriptBuiltin_33", "fi-bcm-computing", new Object[0]));
                    } else {
                        if (!IDNumberTreeNode.NotFoundTreeNode.equals(targetEntitynumber.getParent())) {
                            tarEntityId = targetEntitynumber.getParent().getId();
                        }
                    }
                } else {
                    if (PARENT_JOURNAL_BPS.contains(processNum)) {
                        if (!IDNumberTreeNode.NotFoundTreeNode.equals(targetEntitynumber.getParent())) {
                            tarEntityId = targetEntitynumber.getParent().getId();
                        }
                    }
                }
                Object[] params = {modelId, entityMemberByNum.getId(), tarEntityId, sceneId, yearId, periodId, processId};
                OperationResult operationResult = (OperationResult) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.adjust.CslSchemeAdjustShareHelper", "shareEntry", params);
                // The message is parsed with OrderedField so the returned JSON keeps the key order
                // the service wrote.
                JSONObject resultJson = JSONObject.parseObject(operationResult.getMessage(), new Feature[]{Feature.OrderedField});
                if (operationResult.getAllErrorInfo().size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
                        sb.append(errorInfo.getMessage()).append(";");
                    }
                    logger.info(String.format(ResManager.loadKDString("源组织%1$s共享到目标组织%2$s失败信息：", "ScriptBuiltin_29", "fi-bcm-computing", new Object[0]), virEntCode, targetEntitynumber.getNumber()) + sb);
                }
                return resultJson;
            } else {
                throw new BizRuleException(ResManager.loadKDString("指定分录来源组织必须是合并节点。", "ScriptBuiltin_26", "fi-bcm-computing", new Object[0]));
            }
        } catch (Exception e) {
            throw new BizRuleException(e);
        }
    }

    public static String getLastPeriod(IOutline outline) {
        String modelNum = outline.getModelNum();
        ComputingContext context = outline.getComputingContext();
        // When the runtime period is "M_M01" the carry service's previous-year lookup is used;
        // otherwise PeriodUtils gives [year, period] and a null year means there is no earlier
        // period.
        if ("M_M01".equals(context.getRuntimePeriod())) {
            return getLastYearEnd(outline);
        }
        String[] lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, context.getRuntimeFy(), context.getRuntimePeriod(), true);
        if (lastPeriodIncludeYear[0] == null) {
            throw new BizRuleException(ResManager.loadKDString("所选财年期间为当前体系的第一个财年期间，请选择其他财年期间后重试。", "ScriptBuiltin_20", "fi-bcm-computing", new Object[0]));
        }
        return "FY@" + lastPeriodIncludeYear[0] + ",P@" + lastPeriodIncludeYear[1];
    }

    /**
     * 从params中获取符合当前上下文的scope与其他参数
     */
    public static Object[] transParamsWithScope(Object params, IOutline outline) {
        // Normalises built-in arguments so index 0 is always a scope resolved against the runtime
        // context: null gives [runtime scope], a ScopeInfo gives [its runtime scope], and any
        // other single value gives [runtime scope, value].
        if (params == null) {
            return new Object[]{
                    outline.getComputingContext().getRuntimeScope(null)
            };
        }
        if (params instanceof ScopeInfo) {
            return new Object[]{outline.getComputingContext().getRuntimeScope((ScopeInfo) params)};
        }
        // Array input is flattened one level: nested arrays and collections are spread, scopes are
        // resolved, other items are kept. For ["a", [b, c]] the result is [runtime scope, "a", b,
        // c].
        if (params.getClass().isArray()) {
            Object[] args = (Object[]) params;
            List<Object> trans = new ArrayList(args.length);
            for (Object o : args) {
                if (o instanceof ScopeInfo) {
                    trans.add(outline.getComputingContext().getRuntimeScope((ScopeInfo) o));
                } else if (o != null && o.getClass().isArray()) {
                    Collections.addAll(trans, (Object[]) o);
                } else if (o instanceof Collection) {
                    trans.addAll((Collection) o);
                } else {
                    trans.add(o);
                }
            }
            // An empty array stays empty; otherwise a runtime scope is inserted at index 0 when
            // the first item is not a scope.
            if (trans.size() > 0 && !(trans.get(0) instanceof ScopeInfo)) {//第0个没有指定scope则取当前上下文
                trans.add(0, outline.getComputingContext().getRuntimeScope(null));
            }
            return trans.toArray();
        }
        return new Object[]{outline.getComputingContext().getRuntimeScope(null), params};
    }

    /**
     * 批量执行逻辑
     */
    public static void batchExecuteComputingCommand(BatchCommandInfo batchCommands, OlapConnection olapConnection) {
        // Skips the OLAP call when no levels were added, and clears the levels afterwards so the
        // same batch object can be refilled for the next run.
        if (!batchCommands.getLevels().isEmpty()) {
            executeOlapCommand(batchCommands, olapConnection);
        }
        batchCommands.getLevels().clear();
    }

    public static JSONArray getInvestInfo(String solution, IOutline outline, String[] customParams) {
        // At most two custom parameters are accepted before the delegated call.
        if (customParams.length > 2) {
           throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "getInvestInfo", 3);
        }
        return (JSONArray) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "getInvestInfo", new Object[]{solution, outline, customParams});
    }

    /**
     * Blocks methods meant for non-equity models: it fails for the EQUITY group type, and when the
     * rule's executeType is EQUITY_ONLY. An absent or non-enum executeType passes.
     */
    public static void checkNormalModelMethod(IOutline outline,ExtendDimGroupType groupType, String methodName) {
        if(groupType == ExtendDimGroupType.EQUITY){
            throw new BizRuleException(ResManager.loadKDString("该方法仅适用于非权益底稿数据模型", "ScriptBuiltinHelper_0", "fi-bcm-computing", new Object[0]));
        }
        final Object executeTypeValue = outline.getBuiltin().getArgs().get("executeType");
        if (executeTypeValue instanceof  BizRuleExecuteTypeEnum){
            final BizRuleExecuteTypeEnum executeType = (BizRuleExecuteTypeEnum)executeTypeValue;
            if (executeType == BizRuleExecuteTypeEnum.EQUITY_ONLY){
                throw new BizRuleException(String.format(ResManager.loadKDString("非权益底稿模型的%s方法不能定义在执行类型是'仅权益底稿'的业务规则中", "ScriptBuiltinHelper_1", "fi-bcm-computing", new Object[0]),methodName));
            }
        }

    }

    /**
     * Returns ownership paths under a parent from a start company to an end company. It requires
     * an INVEST_ONLY rule, three non-empty numbers, a non-leaf parent, a start found in the
     * intercompany dimension and an end found in the entity dimension.
     */
    public static JSONArray getOwnershipMap(final IOutline outline, final String parent, final String startEntity, final String endEntity) {
        final Map<String, Object> args = outline.getBuiltin().getArgs();
        checkExecuteType(args, "getOwnershipMap");

        if(StringUtils.isEmpty(parent) ||
                StringUtils.isEmpty(startEntity) ||
                StringUtils.isEmpty(endEntity)){
            throw new BizRuleException(ResManager.loadKDString("getOwnershipMap函数必须指定合并节点编码、起点投资公司编码和终点被投资公司编码三个参数", "ScriptBuiltinHelper_1", "fi-bcm-computing", new Object[0]));
        }

        final String modelNum = outline.getModelNum();
        final IDNumberTreeNode parentNode = MemberReader.findEntityMemberByNum(modelNum, parent);
        // Not-found nodes are compared by reference to the shared NotFoundTreeNode instance.
        if (parentNode == IDNumberTreeNode.NotFoundTreeNode || parentNode.isLeaf()){
            throw new BizRuleException(ResManager.loadKDString("getOwnershipMap函数指定了无效的合并节点编码", "ScriptBuiltinHelper_2", "fi-bcm-computing", new Object[0]));
        }
        final IDNumberTreeNode startEntityNode = MemberReader.findMemberByNumber(modelNum,DimTypesEnum.INTERCOMPANY.getNumber(),startEntity);
        if (startEntityNode == IDNumberTreeNode.NotFoundTreeNode){
            throw new BizRuleException(ResManager.loadKDString("getOwnershipMap函数指定了无效的起点投资公司编码", "ScriptBuiltinHelper_3", "fi-bcm-computing", new Object[0]));
        }
        final IDNumberTreeNode endEntityNode = MemberReader.findEntityMemberByNum(modelNum, endEntity);
        if (endEntityNode == IDNumberTreeNode.NotFoundTreeNode){
            throw new BizRuleException(ResManager.loadKDString("getOwnershipMap函数指定了无效的终点被投资公司编码", "ScriptBuiltinHelper_4", "fi-bcm-computing", new Object[0]));
        }

        // Key is "invCalcStaticWalkPaths" joined by "_" with model, scenario, year and period
        // numbers; it is passed to the delegated method together with the three entity numbers.
        StringJoiner key = new StringJoiner("_");
        ComputingContext computingContext = outline.getComputingContext();

        key.add("invCalcStaticWalkPaths");
        key.add(outline.getModelNum());
        key.add(computingContext.getScopeItems().get(PresetConstant.SCENE_DIM).p2);
        key.add(computingContext.getScopeItems().get(PresetConstant.FY_DIM).p2);
        key.add(computingContext.getScopeItems().get(PresetConstant.PERIOD_DIM).p2);

        return (JSONArray) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "getOwnershipMap", new Object[]{key.toString(),parent,startEntity,endEntity});

    }

    /**
     * Enum constants are single instances, so the reference comparison works; a missing
     * executeType is null and also fails with the method name in the error.
     */
    private static void checkExecuteType(final Map<String, Object> args, final String methodName) {
        if (args.get("executeType") != BizRuleExecuteTypeEnum.INVEST_ONLY) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.executeTypeError"),
                    methodName);
        }
    }
	
}
