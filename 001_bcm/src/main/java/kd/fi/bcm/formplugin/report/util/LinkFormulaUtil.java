/*
 * Builds the parameters that open link-drill pages for report formulas. getLinkPageParam resolves
 * a service config and link method for the formula type, then parses each expression into
 * formatted parameters keyed by formula UUID. It serializes those parameters with the common
 * parameters through toJson, calls a microservice, and turns a string or list result into
 * FormShowParameter objects. For types starting with "acct", toJson first rewrites commParam in
 * place through setFy and setPeriod, which read the model's period tree and member mappings. The
 * getLinkQueryParameter overloads only fill custom parameters for the floating link query list
 * form.
 */
package kd.fi.bcm.formplugin.report.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.external.IFormatParam;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.formula.register.ExternalFormulaServiceConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.IntExpr;

import org.apache.commons.lang.math.NumberUtils;

public class LinkFormulaUtil {
    /**
     * Inner formula types that may still go on when no external service config can be loaded for
     * them; matched ignoring case.
     */
    private static final List<String> supportInnerFormula = Arrays.asList("REF", "V");
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(false, LinkFormulaUtil.class);
    public static List<?> getLinkPageParam(String type, List<String> formulas, Map<String, Object> commParam) {
        type = type.toLowerCase(Locale.ENGLISH);
        // Starts as an empty config so that, when loading fails for REF or V, the fallbacks below
        // read this object rather than a null reference.
        ExternalFormulaServiceConfig service = new ExternalFormulaServiceConfig();
        try {
            service = ExternalFormulaLoader.getInstance().getFormulaServiceConfig(type);
        } catch (Exception e) {
            log.info("LinkFormulaUtil" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
            boolean isSupport = supportInnerFormula.stream().anyMatch(type::equalsIgnoreCase);
            if (!isSupport)
                return new ArrayList<>();
        }
        // The link method of the formula definition drives the call; without a "method" key
        // nothing is invoked and an empty list is returned.
        Formula formula = ResourcesLoaderUtil.getFormulaByNumber(type);
        Map<String, String> lm = formula.getLinkMethod();
        if (lm == null || lm.isEmpty() || !lm.containsKey("method")) {
            return new ArrayList<>();
        }
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        Map<String, List<Object>> formulaStr = new HashMap<>();
        // A parse failure is logged and only that expression is skipped, so the others still
        // contribute. Each parsed formula implementing IFormatParam maps its UUID to its formatted
        // parameters, and a repeated UUID keeps the last value.
        for (String express : formulas) {
            try {
                Pair<String, List<IFormula>> pair = parser.parse(express, coder);
                pair.p2.forEach(fp -> {
                    if (fp instanceof IFormatParam) {
                        formulaStr.put(fp.getUUID(), ((IFormatParam) fp).formatParam());
                    }
                });
            } catch (Exception e) {
                log.info("LinkFormulaUtil" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
            }
        }
        // Each connection value comes from the link method map when it has the key, otherwise from
        // the service config; method always comes from the map, since its key was checked above.
        String cloudId = lm.containsKey("cloudId") ? lm.get("cloudId") : service.getCloudId();
        String appId = lm.containsKey("appId") ? lm.get("appId") : service.getAppId();
        String servicename = lm.containsKey("service") ? lm.get("service") : service.getService();
        String method = lm.containsKey("method") ? lm.get("method") : service.getMethod();
        String clazzPath = lm.containsKey("clazzPath") ? lm.get("clazzPath") : service.getClazzPath();
        Object result;
        // The branch is chosen by the service config's class path: when it is set, the call goes
        // through the given class path, otherwise through a plain service call.
        if (StringUtils.isNotEmpty(service.getClazzPath())) {
            result = MsServiceHelper.invokeBizServiceByGivenClassPath(cloudId, appId, clazzPath, servicename, method, new Object[]{toJson(type, formulaStr, commParam)});
        } else {
            result = MsServiceHelper.invokeService(cloudId, appId, servicename, method, new Object[]{toJson(type, formulaStr, commParam)});
        }
        // A string result is read as a JSON map. An empty string yields an empty list, and text
        // that cannot be cast raises a KDBizException carrying the raw result.
        if (result instanceof String) {
            log.info("LinkFormulaUtil result: " + result);
            List<FormShowParameter> ps = new ArrayList<>();
            if (StringUtils.isNotEmpty(result.toString())) {
                try {
                    Map<String, Object> resultMap = JSONUtils.cast(result.toString(), Map.class);
                    StringBuilder errMsg = new StringBuilder();
                    if (resultMap.get("error") != null) {
                        Object errorInfo = resultMap.get("error");
                        if (errorInfo instanceof Map) {
                            Map<String, String> errorMap = (Map<String, String>) errorInfo;
                            // Error entries are joined as key:value with a full-width comma, e.g.
                            // {"a":"x","b":"y"} becomes "a:x，b:y，", and the substring below drops
                            // the trailing comma.
                            errorMap.forEach((k, v) -> errMsg.append(k).append(":").append(v).append("，"));
                        }
                    }
                    if (errMsg.length() > 0) {
                        throw new KDBizException(errMsg.substring(0, errMsg.length() - 1));
                    }
                    // Each JSON string under "pageParam" becomes one FormShowParameter, in list
                    // order.
                    List<String> list = (List<String>) resultMap.get("pageParam");
                    for (String data : list) {
                        ps.add(FormShowParameter.fromJsonString(data));
                    }
                } catch (IOException ex) {
                    throw new KDBizException("cast to map exception:" + result);
                }
            }
            return ps;
        } else if (result instanceof List) {
            return (List<FormShowParameter>) result;
        }
        return new ArrayList<>();

    }

    /**
     * commParam is changed in place for "acct" types, so the caller's map also sees the rewritten
     * fy and period after this call.
     */
    private static String toJson(String formula, Map<String, List<Object>> paramMap, Map<String, Object> commParam) {
        JSONObject objJson = new JSONObject();
        String formulaName = formula.toLowerCase(Locale.ENGLISH);
        objJson.put("formulaName", formulaName);
        objJson.put("param", paramMap);
        if (formulaName.startsWith("acct")) {
            setFy(commParam);
            setPeriod(commParam);
        }
        objJson.put("commParam", commParam);
        return objJson.toJSONString();
    }

    /**
     * 设置FY即年度
     */
    private static void setFy(Map<String, Object> commParams) {
        // fy must be present. It is replaced by the int value of the year that FormulaAnalyze
        // resolves from it.
        String yearNum = commParams.get("fy").toString();
        IntExpr year = FormulaAnalyze.setFYOrPeriodDefaultValue(yearNum);
        commParams.put("fy", year.getValue().intValue());
    }

    /**
     * 设置Period即期间
     */
    private static void setPeriod(Map<String, Object> commParams) {
        // model and period must be present. period may be rewritten below, while orignPeriod keeps
        // the raw value for the member mapping lookup.
        long modelId = LongUtil.toLong(commParams.get("model"));
        String period = commParams.get("period").toString();
        String orignPeriod = commParams.get("period").toString();
        if (StringUtils.isNotEmpty(period)) {
            // A quarter or half-year member is looked up in the period tree by number and model
            // and replaced by the month member of its end month, zero-padded: expmonth "6" gives
            // "M_M06". scopePeriod keeps the start and end months, e.g. [4, 6].
            if (period.contains("Q_Q") || period.contains("HF")) {
                QFilter modelFilter = new QFilter("model", "=", modelId);
                QFilter periodnumber = new QFilter("number", "=", period);
                DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
                        "id, expmonth, effmonth", new QFilter[]{periodnumber, modelFilter});
                period = "M_M" + (Integer.parseInt(periodObj.getString("expmonth")) < 10 ? "0" + periodObj.getString("expmonth") : periodObj.getString("expmonth"));
                int[] scopePeriod = new int[]{periodObj.getInt("effmonth"), periodObj.getInt("expmonth")};
                //设置范围性期间
                commParams.put("scopePeriod", scopePeriod);
            }
            // A standard period is stored as its int form plus its period type; any other period
            // is stored as 0.
            if (PeriodUtils.isStandardPeriod(period)) {
                commParams.put("period", PeriodUtils.trans2IntPeriod(period));
                commParams.put("period_type", PeriodUtils.getPeriodType(period));
            } else {
                commParams.put("period", 0);
            }
            // original_period holds the period after any quarter or half-year rewrite, e.g.
            // "M_M06", not the raw input.
            commParams.put("original_period", period);
            // 查询成员映射值
            Long periodDimId = MemberReader.getDimensionIdByNum(modelId, "Period");
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("bcmdim", "=", periodDimId);
            DynamicObject[] memberDims = BusinessDataServiceHelper.load("bcm_membermapentity",
                    "id, bcmdim, bcmdim.membermodel, bcmmember, assttype, asstmember, model", qFilter.toArray());
            // The first mapping whose member equals the raw period, ignoring case, and whose
            // dimension uses the period tree overrides "period" with the mapped member. A numeric
            // value is stored as an int, anything else as the string.
            for (DynamicObject memberDim : memberDims) {
                if (memberDim.getString("bcmmember").equalsIgnoreCase(orignPeriod)
                        && memberDim.getString("bcmdim.membermodel").equals("bcm_periodmembertree")) {
                    //成员映射
                    orignPeriod = memberDim.getString("asstmember");
                    if (NumberUtils.isNumber(orignPeriod)) {
                        commParams.put("period", Integer.parseInt(orignPeriod));
                    } else {
                        commParams.put("period", orignPeriod);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Opens the link query list as a floating form; a null cell value is passed as "0.00", and
     * formulas and ids go through unchanged.
     */
    public static FormShowParameter getLinkQueryParameter(boolean isEntityTab, String formulas, Object cellValue, String orgNum, String year, String period, Map<String, Object> ids) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_rptlinkquerylist");
        parameter.setCustomParam("formulas", formulas);
        parameter.setCustomParam("cellValue", cellValue == null ? "0.00" : cellValue.toString());
        parameter.setCustomParam("org", orgNum);
        parameter.setCustomParam("year", year);
        parameter.setCustomParam("period", period);
        parameter.setCustomParam("ids", ids);
        parameter.setCustomParam("isEntityTab", isEntityTab);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        return parameter;
    }

    /**
     * Defaults isEntityTab to true and passes the data trace string instead of formulas.
     */
    public static FormShowParameter getLinkQueryParameter(String dataTrace, String orgNum, String year, String period, Map<String, Object> ids) {
        return getLinkQueryParameter(true, dataTrace, orgNum, year, period, ids);
    }

    /**
     * Same form and custom parameters as the formula variant, but with "datatrace" in place of
     * "formulas" and no cell value.
     */
    public static FormShowParameter getLinkQueryParameter(boolean isEntityTab, String dataTrace, String orgNum, String year, String period, Map<String, Object> ids) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_rptlinkquerylist");
        parameter.setCustomParam("datatrace", dataTrace);
        parameter.setCustomParam("org", orgNum);
        parameter.setCustomParam("year", year);
        parameter.setCustomParam("period", period);
        parameter.setCustomParam("ids", ids);
        parameter.setCustomParam("isEntityTab", isEntityTab);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        return parameter;
    }
}
