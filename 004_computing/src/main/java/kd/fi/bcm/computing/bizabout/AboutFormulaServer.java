/*
 * Serves three script functions over an outline's current computing context. esp builds a formula
 * text and evaluates it through the remote CalculateMsService. getRate builds a comma-joined
 * "dim@member" scope and evaluates it with the outline's builtin evaluator. setRate validates its
 * arguments, writes one bcm_exchagerate row and then pushes that row to OLAP by a reflective call.
 * All three fill omitted scenario, year and period from the context's scope items, whose p1 is a
 * member id and p2 a member number. esp and getRate cache their results in
 * GlobalCacheServiceHelper under keys that include the context. getRate and the OLAP push both
 * append the members from getDefaultDimensionMember, which is cached per thread and model.
 */
package kd.fi.bcm.computing.bizabout;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.spread.common.util.StringUtil;

public class AboutFormulaServer {
    /**
     * Supplies the model number, the computing context with its current scope items and runtime
     * scope, and the builtin expression evaluator.
     */
    private final IOutline outline;

    public AboutFormulaServer(IOutline outline) {
        this.outline = outline;
    }

    /**
     * Maps a rate-type account number to the bcm_exchagerate property that holds that rate, e.g.
     * "ClosingRate" to "periodend". updateRate uses any unmapped type, such as "BOYAverageRate",
     * as the property name unchanged.
     */
    private static final Map<String, String> SPECIAL_PROPERTY_MAP = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("BOYRate", "beginyear");
        put("ClosingRate", "periodend");
        put("AverageRate", "average");
        put("UserdefinedRate", "userdefine");
    }});

    /**
     * Expects the relation type, value type, holding company and investee company, then optional
     * scenario, year and period at indexes 4 to 6. The formula text puts the three context members
     * between the value type and the companies, e.g. esp("r","v","S","Y","P","A","B"). A missing
     * service value becomes ZERO, and any result is cut to at most 15 decimals.
     */
    public BigDecimal esp(Object[] args) {
        checkParamSize("esp", args, 4);
        String relaType = args[0].toString();
        String valType = args[1].toString();
        // Checked before toString so a missing holding company gets its own message; the other
        // required arguments are converted without a null check.
        if (args[2] == null) {
            throw new RuntimeException(ResManager.loadKDString("请维护相应的控股组织", "AboutFormulaServer_3", "fi-bcm-computing"));
        }
        String investCmp = args[2].toString();
        String investeeCmp = args[3].toString();

        String scenario = getDefaultParamVal(args, 4, PresetConstant.SCENE_DIM);
        String fy = getDefaultParamVal(args, 5, PresetConstant.FY_DIM);
        String period = getDefaultParamVal(args, 6, PresetConstant.PERIOD_DIM);

        // 缺省参数支持
        String formula = constructFormula("esp", relaType, valType, scenario, fy, period, investCmp, investeeCmp);
        // The key "1" must match the entry that invokeFormulaService reads back from the service
        // response.
        Map<String, String> formulas = MapInitHelper.ofMap("1", formula);
        // Appending model, year, period and scenario keeps the same formula evaluated in another
        // context from sharing a cache entry.
        String key = formulas.toString() + getCommonConditionKey();

        // The lambda is the loader for this key, so the remote call and its parameters are only
        // built inside it.
        return (BigDecimal) GlobalCacheServiceHelper.getOrLoadNode(key, () -> {
            Map<String, String> args2 = getCommonParams();
            return invokeFormulaService("esp", formulas, args2, v -> limitScale(new BigDecimal(v.toString())), BigDecimal.ZERO);
        });
    }

    /**
     * Expects source currency, target currency, rate type and rate scheme (an entity member), then
     * optional scenario, year and period. Identical currencies return ONE without any lookup,
     * whereas setRate rejects such a pair.
     */
    public BigDecimal getRate(Object[] args) {
        checkParamSize("getRate", args, 4);
        String srcCurrency = args[0].toString();
        String targCurrency = args[1].toString();
        String rateType = args[2].toString();
        String scheme = args[3].toString();
        String scenario = getDefaultParamVal(args, 4, PresetConstant.SCENE_DIM);
        String fy = getDefaultParamVal(args, 5, PresetConstant.FY_DIM);
        String period = getDefaultParamVal(args, 6, PresetConstant.PERIOD_DIM);

        if (srcCurrency.equals(targCurrency)) {
            return BigDecimal.ONE;
        }


        // Seven fixed entries plus the default members; the list grows if there are more than 12.
        final List<String> scope = new ArrayList<>(12);
        // The source currency goes on the process dimension and the target on the currency
        // dimension, with the rate type as the account member.
        scope.add(packDimAndMember(PresetConstant.PROCESS_DIM, srcCurrency));
        scope.add(packDimAndMember(PresetConstant.CURRENCY_DIM, targCurrency));
        scope.add(packDimAndMember(PresetConstant.ACCOUNT_DIM, rateType));
        scope.add(packDimAndMember(PresetConstant.ENTITY_DIM, scheme));
        // 缺省参数支持
        scope.add(packDimAndMember(PresetConstant.FY_DIM, fy));
        scope.add(packDimAndMember(PresetConstant.PERIOD_DIM, period));
        scope.add(packDimAndMember(PresetConstant.SCENE_DIM, scenario));

        // 缺省维度
        getDefaultDimensionMember().forEach(p -> scope.add(packDimAndMember(p.p1, p.p2)));


        String expression = Joiner.on(',').join(scope);
        // The runtime scope is both the evaluation scope and part of the cache key, so the same
        // expression under different scopes is cached separately.
        ScopeInfo scopeInfo = outline.getComputingContext().getRuntimeScope(null);
        String key = expression + scopeInfo.toString();

        Object v = GlobalCacheServiceHelper.getOrLoadNode(key,
                () -> outline.getBuiltin().evalOld(scopeInfo, expression, BigDecimal.ZERO));

        // Any non-BigDecimal result is reported together with the scope pairs that produced it.
        if (v instanceof BigDecimal) {
            return limitScale(((BigDecimal) v));
        } else {
            throw new RuntimeException(String.format(ResManager.loadKDString("无效汇率%1$s,表达式为[%2$s]", "AboutFormulaServer_0", "fi-bcm-computing"), "" + v, scope.toString()));
        }

    }

    /**
     * Arguments are rate entity, source currency, target currency, rate type, rate value and an
     * optional precision, giving five or six in all. Null text arguments become "" and then fail
     * the membership checks. The checks run in that order, and nothing is written until all of
     * them pass.
     */
    public void setRate(Object[] args) {
        if (args.length < 5 || args.length > 6) {
            throw new BizRuleException(ResManager.loadKDString("setRate()函数参数不对，或必要参数不足。", "AboutFormulaServer_4", "fi-bcm-computing"));
        }
        String rateEnt = args[0] == null ? "" : args[0].toString();
        String srcCurr = args[1] == null ? "" : args[1].toString();
        String tarCurr = args[2] == null ? "" : args[2].toString();
        String rateType = args[3] == null ? "" : args[3].toString();
        Object rateData = args[4];
        // 检查参数
        checkRateEntNum(rateEnt);
        checkCurr(srcCurr, tarCurr);
        checkRateType(rateType);
        BigDecimal newRateData = checkRateData(rateData);
        // Default precision when no sixth argument is given.
        int precision = 15;
        int scale = newRateData.scale();
        if (args.length == 6) {
            // The precision must be a Number whose text has no dot, so 6 passes and 6.0 is
            // rejected.
            if (!(args[5] instanceof Number) || args[5].toString().contains(".")) {
                throw new BizRuleException(ResManager.loadKDString("无效的精度参数或精度参数大于15。", "AboutFormulaServer_16", "fi-bcm-computing"));
            }
            precision = Integer.parseInt(args[5].toString());
        }
        // Precision must lie in 0..15 and be at least the value's scale, e.g. 1.23456 (scale 5)
        // with precision 4 is rejected. This also rejects a double such as 1.0E-20, whose
        // BigDecimal has scale 21.
        if (precision > 15 || precision < 0) {
            throw new BizRuleException(ResManager.loadKDString("无效的精度参数或精度参数大于15。", "AboutFormulaServer_16", "fi-bcm-computing"));
        } else if (scale > precision) {
            throw new BizRuleException(ResManager.loadKDString("指定的精度参数小于汇率数值的精度。", "AboutFormulaServer_12", "fi-bcm-computing"));
        }
        updateRate(rateEnt, srcCurr, tarCurr, rateType, newRateData, precision);
    }

    /**
     * Builds the member pairs for the OLAP write: current year and period numbers, the rate
     * entity, then the default dimension members. The current scenario number is passed separately
     * as a one-element set. It hands the saved rows and the rate property name to
     * ExchageRateServiceHelper.saveExchangeRate4Rows through reflection.
     */
    private void saveOlapRate(List<DynamicObject> rows, String rateEnt, String rateType) {
        List<Pair<String, String>> pairs = new ArrayList<>();
        MemberReader.findModelIdByNum(outline.getModelNum());
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();
        String scenarioNumber = scopeItems.get(DimTypesEnum.SCENARIO.getNumber()).p2;
        Pair<String, String> fyPair = Pair.onePair(DimTypesEnum.YEAR.getNumber(), scopeItems.get(DimTypesEnum.YEAR.getNumber()).p2);
        Pair<String, String> periodPair = Pair.onePair(DimTypesEnum.PERIOD.getNumber(), scopeItems.get(DimTypesEnum.PERIOD.getNumber()).p2);
        Pair<String, String> entityPair = Pair.onePair(DimTypesEnum.ENTITY.getNumber(), rateEnt);
        pairs.add(fyPair);
        pairs.add(periodPair);
        pairs.add(entityPair);
        // 处理更新olap
        getDefaultDimensionMember().forEach(p -> {
            pairs.add(p);
        });
        Object[] params = new Object[]{pairs, rows, rateType, outline.getModelNum(), false, Collections.singleton(scenarioNumber), false};
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper", "saveExchangeRate4Rows", params);
    }

    /**
     * Looks up the row for this model, current scenario, year, period, entity and currency pair.
     * It refuses rows that come from triangulation or from reciprocal calculation, and it refuses
     * opening-year rate types while config CM009 is off. It then updates or creates the row, saves
     * it and writes the same row to OLAP, always saving before the OLAP write.
     */
    private void updateRate(String rateEnt, String srcCurr, String tarCurr, String rateType, BigDecimal rateData, int precision) {
        // 查询当前数据空间下已有的汇率
        DynamicObject rate = QueryServiceHelper.queryOne("bcm_exchagerate", "id,fromid,triangle", getUniqueFilters(rateEnt, srcCurr, tarCurr));

        // 存在三角汇率数据不允许修改
        if (rate != null && !StringUtil.isEmptyString(rate.getString("triangle"))) {
            throw new BizRuleException(ResManager.loadKDString("存在三角汇率数据，不允许修改。", "AboutFormulaServer_13", "fi-bcm-computing"));
        }
        // 存在反向汇率数据不允许修改
        if (rate != null && rate.getLong("fromid") != 0) {
            throw new BizRuleException(ResManager.loadKDString("存在汇率互算的数据，不允许修改。", "AboutFormulaServer_14", "fi-bcm-computing"));
        }


        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());

        Object[] params = new Object[]{modelId, "CM009"};
        boolean isUpdateRate = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.serviceHelper.ConfigServiceHelper", "getBoolParam", params);
        // 参数CM009未开启时，年初类汇率不允许修改
        if (!isUpdateRate && (
                Arrays.asList("BOYRate", "BOYAverageRate", "BOYUserdefinedRate").contains(rateType) ||
                        rateType.startsWith("BOYUserdefinedRate")
        )) {

            throw new BizRuleException(ResManager.loadKDString("当前体系的年初汇率、年初自定义汇率、年初平均汇率等年初类汇率均只读不可手工修改。", "AboutFormulaServer_15", "fi-bcm-computing"));
        }

        DynamicObject updateRate = null;
        if (rate != null) { // 存在更新旧的数据
            // The full entity is loaded because the queryOne result holds only three fields and
            // cannot be saved.
            updateRate = BusinessDataServiceHelper.loadSingle(rate.getLong("id"), "bcm_exchagerate");
        } else { // 无数据, 创建新的汇率
            IDNumberTreeNode entityMem = MemberReader.findMemberByNumber(outline.getModelNum(), DimTypesEnum.ENTITY.getNumber(), rateEnt);
            // Counts every row for this entity in the current scenario, year and period, whatever
            // the currency pair, to number the new row.
            DynamicObjectCollection exists = QueryServiceHelper.query("bcm_exchagerate", "id", getEntityFilters(modelId, entityMem, srcCurr, tarCurr));
            updateRate = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
            // With three existing rows the new row gets eseq 3; with none it gets 0.
            int seq = CollectionUtils.isEmpty(exists) ? 0 : exists.size();
            updateRate.set("model",modelId);
            updateRate.set("scene", outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1);
            updateRate.set("fy", outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1);
            updateRate.set("period", outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1);
            updateRate.set("entity", entityMem.getId());
            updateRate.set("eseq", seq);
            // Source and target are set as loaded member objects found by number in the process
            // and currency member trees.
            updateRate.set("source", BusinessDataServiceHelper.loadSingle(MemberReader.findProcessMemberByNum(outline.getModelNum(), srcCurr).getId(), "bcm_processmembertree"));
            updateRate.set("target", BusinessDataServiceHelper.loadSingle(MemberReader.findCurrencyMemberByNum(outline.getModelNum(), tarCurr).getId(), "bcm_currencymembertree"));
        }
        // The mapped property name is used both for the stored value and as the rate type passed
        // to the OLAP write.
        String type = SPECIAL_PROPERTY_MAP.get(rateType) != null ? SPECIAL_PROPERTY_MAP.get(rateType) : rateType;
        updateRate.set(type, rateData)	;
        updateRate.set("precision", precision);
        updateRate.set("modifier", RequestContext.get().getCurrUserId());
        updateRate.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{updateRate});
        saveOlapRate(Collections.singletonList(updateRate), rateEnt, type);

    }

    /**
     * Filters by model id, the current scenario, year and period ids and the entity id; the
     * currency pair is not part of the filter.
     */
    private QFilter[] getEntityFilters(Long modelId, IDNumberTreeNode entityMem, String srcCurr, String tarCurr) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("scene", "=", outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1);
        qfBuilder.and("fy", "=", outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1);
        qfBuilder.and("period", "=", outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1);
        qfBuilder.and("entity", "=", entityMem.getId());
        return qfBuilder.toArray();
    }

    /**
     * Resolves the entity, process and currency members by number and filters on their ids. The
     * model is matched by number and the context members by id, so at most one row is expected per
     * currency pair.
     */
    private QFilter[] getUniqueFilters(String rateEnt, String srcCurr, String tarCurr) {
        IDNumberTreeNode entityMem = MemberReader.findMemberByNumber(outline.getModelNum(), DimTypesEnum.ENTITY.getNumber(), rateEnt);
        IDNumberTreeNode src = MemberReader.findMemberByNumber(outline.getModelNum(), DimTypesEnum.PROCESS.getNumber(), srcCurr);
        IDNumberTreeNode tar = MemberReader.findMemberByNumber(outline.getModelNum(), DimTypesEnum.CURRENCY.getNumber(), tarCurr);

        return new QFilter[]{
                new QFilter("model.number", "=", outline.getModelNum()),
                new QFilter("scene", "=", outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1),
                new QFilter("fy", "=", outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1),
                new QFilter("period", "=", outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1),
                new QFilter("entity", "=", entityMem.getId()),
                new QFilter("source", "=", src.getId()),
                new QFilter("target", "=", tar.getId())
        };
    }

    /**
     * Rejects anything that is not a Number and any BigDecimal with more than 15 decimals. Other
     * numbers go through String.valueOf, so a Double 0.1 becomes BigDecimal 0.1 (scale 1) rather
     * than its binary expansion.
     */
    private BigDecimal checkRateData(Object rateData) {
        if (!(rateData instanceof Number)) {
            throw new BizRuleException(ResManager.loadKDString("无效的汇率值或小数精度超过了15位。", "AboutFormulaServer_11", "fi-bcm-computing"));
        }
        if (rateData instanceof BigDecimal) {
            int scale = ((BigDecimal) rateData).scale();
            if (scale > 15) {
                throw new BizRuleException(ResManager.loadKDString("无效的汇率值或小数精度超过了15位。", "AboutFormulaServer_11", "fi-bcm-computing"));
            }
        }
        return new BigDecimal(String.valueOf(rateData));
    }

    /**
     * Valid rate types are the account members of this model whose parent number is
     * "ExchangeRate".
     */
    private void checkRateType(String rateType) {
        // 需要校验汇率类型合法性
        QFBuilder qfBuilder = new QFBuilder("model.number", "=", outline.getModelNum());
        qfBuilder.and("parent.number", "=", "ExchangeRate");
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_accountmembertree", "number", qfBuilder.toArray());
        Set<String> numbers = dyns.stream().map(dyn -> dyn.getString("number")).collect(Collectors.toSet());
        if (!numbers.contains(rateType)) {
            throw new BizRuleException(ResManager.loadKDString("无效的汇率类型。", "AboutFormulaServer_9", "fi-bcm-computing"));
        }
    }

    /**
     * Valid currencies are the leaf currency members of the model except the four excluded
     * numbers. Both must be valid and must differ, and the source is checked first, so its message
     * wins when both are wrong.
     */
    private void checkCurr(String srcCurr, String tarCurr) {
        // 需要校验币种的合法性, 不能为非末级
        QFBuilder qfBuilder = new QFBuilder("model.number", "=", outline.getModelNum());
        qfBuilder.and("isleaf", "=", "1").and("number", "not in", new String[]{"CNone", "EC", "PC", "DC"});
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_currencymembertree", "number", qfBuilder.toArray());
        Set<String> numbers = dyns.stream().map(dyn -> dyn.getString("number")).collect(Collectors.toSet());
        if (!numbers.contains(srcCurr)) {
            throw new BizRuleException(ResManager.loadKDString("无效的原币编码。", "AboutFormulaServer_6", "fi-bcm-computing"));
        }
        if (!numbers.contains(tarCurr)) {
            throw new BizRuleException(ResManager.loadKDString("无效的目标币编码。", "AboutFormulaServer_7", "fi-bcm-computing"));
        }
        if (srcCurr.equals(tarCurr)) {
            throw new BizRuleException(ResManager.loadKDString("原币和目标币不可相同。", "AboutFormulaServer_8", "fi-bcm-computing"));
        }
    }

    /**
     * The rate entity must be an entity member flagged isexchangerate and must be a leaf. When
     * config CM012 is on, its data status for the current scenario, year and period must also pass
     * PeriodSettingHelper.checkPeriodStatus.
     */
    private void checkRateEntNum(String rateEnt) {
        QFilter filter1 = new QFilter("model.number", "=", outline.getModelNum());
        QFilter filter2 = new QFilter("isexchangerate", "=", true);
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "id,number,isleaf", new QFilter[]{filter1, filter2});
        Set<String> numbers = dcs.stream().map(dc -> dc.getString("number")).collect(Collectors.toSet());
        if (!numbers.contains(rateEnt)) {
            throw new BizRuleException(ResManager.loadKDString("无效的汇率组织编码。", "AboutFormulaServer_5", "fi-bcm-computing"));
        }
        // The number may match several rows; any matching non-leaf row rejects the call.
        for (DynamicObject dc : dcs) {
            if (dc.getString("number").equals(rateEnt)) {
                if (!dc.getBoolean("isleaf")) {
                    throw new BizRuleException(ResManager.loadKDString("明细的汇率组织才能修改汇率。", "AboutFormulaServer_17", "fi-bcm-computing"));
                }
            }
        }
        //关于录入编辑管控的校验
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        Object[] params1 = new Object[]{modelId, "CM012"};
        boolean isopen = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.serviceHelper.ConfigServiceHelper", "getBoolParam", params1);
        if (isopen) {

            // Passes the ids (p1) of the current scenario, year and period, plus the status kind
            // "datastatus".
            Object[] params2 = new Object[]{modelId, rateEnt, outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1, outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1, outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1, "datastatus"};
            boolean checkPeriodStatus = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.period.PeriodSettingHelper", "checkPeriodStatus", params2);
            if (!checkPeriodStatus) {
                throw new BizRuleException(String.format(ResManager.loadKDString("当前汇率组织[%s]数据期间已关闭或未开启，无法进行操作。", "AboutFormulaServer_10", "fi-bcm-computing"), rateEnt));
            }
        }

    }

    /**
     * Rounds HALF_UP to 15 decimals only when the scale exceeds 15, e.g. 0.1234567890123456789
     * becomes 0.123456789012346. Smaller scales, trailing zeros included, are returned unchanged.
     */
    private BigDecimal limitScale(BigDecimal v) {
        if (v.scale() > 15) {
            return v.setScale(15, RoundingMode.HALF_UP);
        }
        return v;
    }

    /**
     * Formats one scope entry as "dim@member", the form that getRate joins with commas.
     */
    private String packDimAndMember(String dim, String member) {
        return dim + "@" + member;
    }

    /**
     * Maps the model's reporttype through ApplicationTypeEnum.getEnumByIndex, and falls back to CM
     * when no model row is found.
     */
    private ApplicationTypeEnum getModelApp(long modelId) {
        QFilter fmodelid = new QFilter("id", "=", modelId);
        QFilter[] filters = new QFilter[]{fmodelid};
        DynamicObject dcs = QueryServiceHelper.queryOne("bcm_model", "reporttype", filters);
        ApplicationTypeEnum app = ApplicationTypeEnum.CM;
        if (dcs != null) {

            String reporttype = dcs.getString("reporttype");
            app = ApplicationTypeEnum.getEnumByIndex(reporttype);

        }
        return app;
    }

    /**
     * Builds the default member pairs once per thread and model and adds them in a fixed order.
     * Audit trail and change type come first when those dimensions exist, then the intercompany
     * member, which is always added. Multi-GAAP and data sort follow when the model enables them,
     * then MyCompany, and then the report-type defined dimensions. The "None" members of
     * user-defined dimensions come last.
     */
    private PairList<String, String> getDefaultDimensionMember() {
        return ThreadCache.get("getDefaultDimensionMember" + outline.getModelNum(),() -> {
            PairList<String, String> pairs = new PairList<>();
            Pair<String, String> at = Pair.onePair(DimTypesEnum.AUDITTRIAL.getNumber(), "ATNone");
            // Takes the second entry of CHANGETYPE_MEMS and, below, the third of
            // INTERNALCOMPANY_MEMS.
            Pair<String, String> ct = Pair.onePair(DimTypesEnum.CHANGETYPE.getNumber(), PresetConstant.CHANGETYPE_MEMS.get(1));
            Pair<String, String> interCompany = Pair.onePair(DimTypesEnum.INTERCOMPANY.getNumber(), PresetConstant.INTERNALCOMPANY_MEMS.get(2));

            if (MemberReader.isExistAuditTrailDimension(outline.getModelNum())) {
                pairs.add(at);
            }
            if (MemberReader.isExistChangeTypeDimension(outline.getModelNum())) {
                pairs.add(ct);
            }
            pairs.add(interCompany);

            QFilter modelFilter = new QFilter("number", "=", outline.getModelNum());
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "isspptmultrule, isspptdatasort, defineddim", new QFilter[]{modelFilter});
            if (model.getBoolean("isspptmultrule")) {
                Pair<String, String> rule = Pair.onePair(DimTypesEnum.MULTIGAAP.getNumber(), PresetConstant.RULE_MEMS.get(1));
                pairs.add(rule);
            }
            if (model.getBoolean("isspptdatasort")) {
                Pair<String, String> rule = Pair.onePair(DimTypesEnum.DATASORT.getNumber(), "Actual");
                pairs.add(rule);
            }
            Collection<String> dimNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values();
            if (dimNums.contains("MyCompany")) {
                Pair<String, String> rule = Pair.onePair(DimTypesEnum.MYCOMPANY.getNumber(), "MCNone");
                pairs.add(rule);
            }
            // 从业务模型中获取业务维度
            ApplicationTypeEnum app = getModelApp(MemberReader.findModelIdByNum(outline.getModelNum()));
            // Defined dimensions are added only for the RPT, UNRPT and PUB application types.
            if (app == ApplicationTypeEnum.RPT || app == ApplicationTypeEnum.UNRPT || app == ApplicationTypeEnum.PUB) {
                String defineddim = model.getString("defineddim");
                // Each test checks whether the digit occurs anywhere in defineddim, so "13" adds
                // Project and MultiBook, each with member "<short number>None".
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
            // Selects level-2 system members whose number ends in "None" within non-system
            // dimensions, giving one default member per user-defined dimension.
            QFBuilder filters = new QFBuilder();
            filters.add(new QFilter("model", "=", MemberReader.findModelIdByNum(outline.getModelNum())));
            filters.add(new QFilter("level", "=", 2));
            filters.add(new QFilter("ISSYSMEMBER", "=", 1));
            //过滤 系统维度的默认成员本身
            filters.add(new QFilter("number", "like", "%None"));
            //过滤 自定义维度
            filters.add(new QFilter("dimension.ISSYSDIMENSION", "=", "0"));
            Collection<DynamicObject> dimMembers = BusinessDataServiceHelper.loadFromCache("bcm_userdefinedmembertree", "dimension.id,number,dimension.number", filters.toArray()).values();

            dimMembers.forEach(u -> {
                String dimNumber = u.getString("dimension.number");
                Pair<String, String> userDefineP = Pair.onePair(dimNumber, u.getString("number"));
                pairs.add(userDefineP);
            });
            return pairs;
        });
    }

    /**
     * Throws when args is null or shorter than checkSize. %S prints the function name in upper
     * case, e.g. "GETRATE".
     */
    private void checkParamSize(String formula, Object[] args, int checkSize) {
        if (args == null || args.length < checkSize) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%S函数提供的参数不对，或必要参数不足", "AboutFormulaServer_1", "fi-bcm-computing"), formula, Arrays.toString(args)
            ));
        }
    }

    /**
     * Sends the formulas and context parameters as JSON to fi/bcm
     * CalculateMsService.calculateFormulas and parses the reply as a map from formula key to a
     * result map. Only key "1" is read, using its "v" and "failed" entries. A failure throws with
     * v as the detail, a null reply or missing v returns defVal, and anything else is converted by
     * valHandle.
     */
    private <T> T invokeFormulaService(String fomulaName, Map<String, String> formulas, Map<String, String> args, Function<Object, T> valHandle
            , T defVal) {
        Object v = MsServiceHelper.invokeService("fi", "bcm", "CalculateMsService", "calculateFormulas", new Object[]{ObjectSerialUtil.toJson(formulas), ObjectSerialUtil.toJson(args)});

        Map<String, Map<String, Object>> argsMap = v == null ? new HashMap<>(0) : (Map<String, Map<String, Object>>) ObjectSerialUtil.parseObject(v.toString(), Map.class);
        Map<String, Object> result = argsMap.get("1");
        v = result == null ? null : result.get("v");
        Object failed = result == null ? null : result.get("failed");
        if (failed instanceof Boolean && (boolean) failed) {
            throw new RuntimeException(String.format(ResManager.loadKDString("公式%1$s 取数出错了,%2$s", "AboutFormulaServer_2", "fi-bcm-computing"), fomulaName, v));
        }

        if (v != null) {
            return valHandle.apply(v);
        } else {
            return defVal;
        }
    }

    /**
     * Wraps each argument in double quotes and separates them with commas, e.g. ("esp","a","b")
     * gives esp("a","b"); arguments are inserted as they are.
     */
    private String constructFormula(String formulaName, String... args) {
        StringBuilder formula = new StringBuilder(formulaName);
        formula.append("(\"").append(Joiner.on("\",\"").join(args)).append("\")");
        return formula.toString();
    }

    /**
     * Sends the model's shownumber and the current year, period and scenario numbers; the scenario
     * goes under the key "scenariod".
     */
    private Map<String, String> getCommonParams() {
        Map<String, String> args = new HashMap<>(16);
        args.put("model", BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "shownumber", QFilter.of("number=?", outline.getModelNum()).toArray()).getString("shownumber"));
        args.put("fy", getCurrentFy());
        args.put("period", getCurrentPeriod());
        args.put("scenariod", getCurrentScenario());
        return args;
    }

    /**
     * Joins model number, year, period and scenario with '|' so cache keys differ per context.
     */
    private String getCommonConditionKey() {
        return Joiner.on('|').join(outline.getModelNum(), getCurrentFy(), getCurrentPeriod(), getCurrentScenario());
    }

    /**
     * A ScriptMember argument contributes its number, and any other argument its toString. An
     * index beyond the array or an empty value falls back to the current member number (p2) of
     * dimNum, e.g. args of length 5 with index 5 takes the current scope.
     */
    private String getDefaultParamVal(Object[] args, int index, String dimNum) {
        String paramV = null;
        if (args.length > index) {
            paramV = args[index] instanceof ScriptMember ? ScriptMember.class.cast(args[index]).getNumber() : args[index].toString();
        }
        return StringUtils.isEmpty(paramV) ? outline.getComputingContext().getScopeItems().get(dimNum).p2 : paramV;
    }

    private String getCurrentFy() {
        return outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2;
    }

    private String getCurrentPeriod() {
        return outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
    }

    private String getCurrentScenario() {
        return outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2;
    }
}
