/*
 * Static helpers for the business rules of a model. They check whether rules may run, combining a
 * model-wide enable flag (cached per thread) with each rule's own status. They write execution
 * records and snapshot all of a model's rules into numbered version records on submit. They also
 * look up dimension and template ids, validate rule numbers, names and scripts, and rewrite
 * formula text. The formula part centres on dealStrs: it regroups split fragments through
 * appendExpr and addLinkSymbol and keeps the caller's link-symbol list aligned with the regrouped
 * fragments.
 */
package kd.fi.bcm.business.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.BizRuleScriptAnalyzer;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;

public class BizRuleUtil {

    /**
     * 根据业务规则id获取所属体系执行状态
     *
     * @param bizRuleId 业务规则id
     */
    public static boolean checkGlobalEnable(Object bizRuleId) {
        // Assumes the rule id exists. Only the model reference is read, and the answer then comes
        // from the per-model check below.
        QFilter filter = new QFilter("id", "=", bizRuleId);
        DynamicObject obj = QueryServiceHelper.queryOne("bcm_bizruleentity", "model", new QFilter[]{filter});
        return checkGlobalEnableByModel(obj.getLong("model"));
    }

    public static boolean checkGlobalEnableByModel(Object modelId) {
        boolean isTrue = true;
        // The result is cached per thread under "ruleGlobal_" plus the model id. The query runs
        // once per thread and model, and later calls in that thread reuse the stored boolean even
        // if the flag changes meanwhile.
        return (boolean) ThreadCache.get("ruleGlobal_" + modelId, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            QFilter filter2 = new QFilter("globalenable", "=", isTrue);
            // True when any global-enable record of the model has globalenable set; the version
            // number is not considered here.
            return QueryServiceHelper.exists("bcm_bizruleglobalenable", new QFilter[]{filter, filter2});
        });
    }

    /**
     * 根据业务规则id判断业务规则是否可执行
     *
     * @param bizRuleId 业务规则id
     */
    public static boolean isBizRuleEnable(Object bizRuleId) {
        QFilter filter = new QFilter("id", "=", bizRuleId);
        DynamicObject obj = QueryServiceHelper.queryOne("bcm_bizruleentity", "model.id, status", new QFilter[]{filter});
        // A rule is runnable only when its model's global switch is on and its own status flag is
        // true.
        return checkGlobalEnableByModel(obj.getLong("model.id")) && obj.getBoolean("status");
    }

    /**
     * 创建业务规则执行信息 , 参数bizRuleIds为批量执行业务规则的id
     *
     * @param bizRuleIds 业务规则id列表
     * @param modelId    模型id
     */
    public static DynamicObject[] createExecRecord(Object[] bizRuleIds, Object modelId) {
        // Records are built in the same order as the ids, so index i of the returned array belongs
        // to bizRuleIds[i]. An empty id array yields an empty save.
        DynamicObject[] execInfos = new DynamicObject[bizRuleIds.length];
        for (int i = 0; i < bizRuleIds.length; i++) {
            execInfos[i] = BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
            setExecRecord(execInfos[i], modelId, bizRuleIds[i]);
        }
        // All records are saved in one batch, and the saved objects are returned to the caller.
        return SaveServiceHelper.save(execInfos);
    }

    /**
     * 设置业务规则执行信息
     *
     * @param execInfo 业务规则执行信息
     */
    private static void setExecRecord(DynamicObject execInfo, Object modelId, Object bizRuleId) {
        execInfo.set("bizrule", bizRuleId);
        execInfo.set("model", modelId);
        // The start time is stored as epoch milliseconds. Every new record starts in the EXECUTING
        // state and is attributed to the user of the current request.
        execInfo.set("starttime", System.currentTimeMillis());
        execInfo.set("execstatus", BRExecStatusEnum.EXECUTING.getIndex());
        execInfo.set("executor", RequestContext.get().getUserId());
    }

    public static void globalDisableBizRule(String modelId, AbstractFormPlugin plugin) {
        boolean isTrue = true;
        boolean isFalse = false;
        // The model id arrives as text and must parse as a long, otherwise parsing throws before
        // any query runs.
        QFilter filter = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter filterStatus = new QFilter("deletestatus", "=", isFalse);
        // Reads only the newest global-enable record, by highest version, to see whether one
        // exists yet.
        DynamicObject[] rec = QueryServiceHelper.query("bcm_bizruleglobalenable",
                        "id, model, version, globalenable", new QFilter[]{filter}, "version desc", 1)
                .toArray(new DynamicObject[0]);
        if (rec == null || rec.length == 0) {
            // When the model has no record yet, the catalog helper is called first so that the
            // reload below finds one.
            BizRuleCatalogServiceHelper.preBizRuleGlobalEnable(Long.parseLong(modelId));
        }
        // Reloaded through the business data helper so the record can be changed and saved later.
        // rec[0] is assumed to exist after the preparation above.
        rec = BusinessDataServiceHelper.load("bcm_bizruleglobalenable",
                "id, model, version, globalenable", new QFilter[]{filter}, "version desc", 1);
        // If the newest record is already switched off, the user gets a tip and nothing is
        // written.
        if (!rec[0].getBoolean("globalenable")) {
            // 业务规则处于“整体禁用”状态，不可以提交业务规则
            plugin.getView().showTipNotification(ResManager.loadKDString("当前体系的所有业务规则处于“整体禁用”状态，不可以提交业务规则。", "BizRuleUtil_0", "fi-bcm-business", new Object[0]));
            return;
        }
        // Loads every rule of the model that is not flagged deleted, with all fields copied into
        // the version snapshot.
        DynamicObject[] ruleArray = BusinessDataServiceHelper.load("bcm_bizruleentity",
                "id, name, number, description, generate, catalog, scatalog, status, modifier, model, creator, org, content, modifytime, createtime, executeseq, processcatalog, issyspreset, deletestatus, debug, runstatus"
                , new QFilter[]{filter, filterStatus});
        if (ruleArray.length <= 0) {
            // 当前体系的无任何业务规则。
            plugin.getView().showTipNotification(ResManager.loadKDString("当前体系的无任何业务规则。", "BizRuleUtil_1", "fi-bcm-business", new Object[0]));
            return;
        }
        DynamicObject[] versions = new DynamicObject[ruleArray.length];
        // Each rule becomes one version record with a fresh global id. The version number is the
        // newest global-enable version plus one, so every snapshot of this submit shares a number.
        // Example: newest version 3 gives snapshots and new record version 4.
        for (int i = 0; i < ruleArray.length; i++) {
            versions[i] = BusinessDataServiceHelper.newDynamicObject("bcm_bizruleversion");
            long id = GlobalIdUtil.genGlobalLongId();
            versions[i].set("id", id);
            versions[i].set("name", ruleArray[i].get("name"));
            versions[i].set("number", ruleArray[i].get("number"));
            versions[i].set("description", ruleArray[i].get("description"));
            versions[i].set("generate", ruleArray[i].get("generate"));
            // Reference fields are copied by their id (catalog.id, modifier.id and so on), while
            // plain fields are copied as values.
            versions[i].set("catalog", ruleArray[i].get("catalog.id"));
            DynamicObjectCollection scatalogs = versions[i].getDynamicObjectCollection("scatalog");
            for (DynamicObject scen : ruleArray[i].getDynamicObjectCollection("scatalog")) {
                DynamicObject object = new DynamicObject(scatalogs.getDynamicObjectType());
                // Scenario catalog entries are rebuilt on the new version: the parent link points
                // at the new version id, and the base data id is copied from the rule's entry.
                object.set("fbasedataid", id);
                object.set("fbasedataid_id", scen.get("fbasedataid_id"));
                scatalogs.add(object);
            }
            versions[i].set("status", ruleArray[i].get("status"));
            versions[i].set("modifier", ruleArray[i].get("modifier.id"));
            versions[i].set("model", ruleArray[i].get("model.id"));
            versions[i].set("creator", ruleArray[i].get("creator.id"));
            versions[i].set("org", ruleArray[i].get("org.id"));
            versions[i].set("content", ruleArray[i].get("content"));
            versions[i].set("modifytime", ruleArray[i].get("modifytime"));
            versions[i].set("createtime", ruleArray[i].get("createtime"));
            versions[i].set("executeseq", ruleArray[i].get("executeseq"));
            versions[i].set("processcatalog", ruleArray[i].get("processcatalog.id"));
            versions[i].set("issyspreset", ruleArray[i].get("issyspreset"));
            versions[i].set("deletestatus", ruleArray[i].get("deletestatus"));
            versions[i].set("debug", ruleArray[i].get("debug"));
            versions[i].set("runstatus", ruleArray[i].get("runstatus"));
            versions[i].set("version", rec[0].getInt("version") + 1);
        }
        // The current newest record is switched off, and a new record with the next version is
        // created switched on. The latest version therefore always carries the enabled flag.
        rec[0].set("globalenable", isFalse);

        DynamicObject recNew = BusinessDataServiceHelper.newDynamicObject("bcm_bizruleglobalenable");
        recNew.set("model", modelId);
        recNew.set("version", rec[0].getInt("version") + 1);
        recNew.set("globalenable", isTrue);
        // The new record's name is the current time formatted for the user.
        recNew.set("name", TimeServiceHelper.formatUserNow());
        // Order of writes: the new record first, then the old one switched off, then the success
        // tip, then the rule snapshots.
        SaveServiceHelper.save(new DynamicObject[]{recNew});
        SaveServiceHelper.save(rec);
        plugin.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "BizRuleUtil_2", "fi-bcm-business", new Object[0]));
        if (versions.length > 0) {
            BusinessDataServiceHelper.save(versions[0].getDynamicObjectType(), versions);
        }
    }

    /**
     * 获取期间维的ID
     *
     * @param modelId 模型id
     */
    public static long getPeriodDimensionId(Object modelId) {
        // Finds the model's dimension whose number equals the period type number. LongUtil
        // converts the model id, so a string or numeric id both work.
        QFilter filter = new QFilter("number", "=", DimTypesEnum.PERIOD.getNumber());
        filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
        return QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{filter}).getLong("id");
    }

    /**
     * 获取流程维的ID
     *
     * @param modelId 模型id
     */
    public static long getProcessDimensionId(Object modelId) {
        QFilter filter = new QFilter("number", "=", DimTypesEnum.PROCESS.getNumber());
        filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
        // Same lookup as for the period dimension, using the process type number. Both assume the
        // dimension exists in the model.
        return QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{filter}).getLong("id");
    }

    /**
     * 获取所有模板编码与id的对应关系
     */
    public static Map<String, Long> getAllTemplateNumberAndIdMap(long modelId) {
        Map<String, Long> map = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        // Only version 1 of each template and only the common template types are read.
        filter.and(new QFilter("versionnumber", "=", 1));
        //只查普通模板
        filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity",
                "id,name,number", new QFilter[]{filter});
        for (DynamicObject template : templates) {
            // Keyed by template number; if two rows share a number, the one read later overwrites
            // the earlier id.
            map.put(template.getString("number"), template.getLong("id"));
        }
        return map;
    }

    /**
     * 业务规则编码检验
     *
     * @param number 业务规则编码
     */
    public static String validBizRuleNumber(String number) {
        // The lookahead rejects a leading underscore, and the character class allows only letters,
        // digits, '-', '_' and '.'. The extra checks reject "..", a leading '.' and a leading '-'.
        // Example: "a.b-c_1" passes, while "_a", ".a", "-a" and "a..b" fail. An empty number fails
        // too, because '+' needs one character.
        String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
            return ResManager.loadKDString("业务规则编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "BizRuleUtil_3", "fi-bcm-business", new Object[0]);
        }
        // An empty string means the number is valid; any other value is the message to show.
        return "";
    }

    /**
     * 按逗号拆分后，去掉前两段中的双引号再重新拼接
     *
     * @param getRateformula setRate公式
     */
    public static String getTemporaryStr(String getRateformula) {
        // Java's split drops trailing empty pieces, so "a,b," is rebuilt as "a,b". Example:
        // "\"CNY\",\"USD\",\"x\"" becomes CNY,USD,"x", because only the first two pieces lose
        // their quotes.
        String[] strs = getRateformula.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strs.length; i++) {
            if (i <= 1) {
                sb.append(strs[i].replaceAll("\"", ""));
            } else {
                sb.append(strs[i]);
            }
            if (i != strs.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    public static String getTemplateJsFormula(String formula) {
        // Removes every double quote and wraps each bracket's contents in single quotes. Example:
        // v("A",B) becomes v(A,B), then v('A,B), then v('A,B'). Nested brackets each get their own
        // quotes, so f(g(x)) gives f('g('x')').
        formula = formula.replace("\"", "");
        formula = formula.replace("(", "('");
        formula = formula.replace(")", "')");
        return formula;
    }

    /**
     * 拆分的时候先处理根部有()的情况，在处理()之间存在##等时的情况，例如#1# - 100 + ( #2# * v(acc,YE,UNCHECK) + #3# * v(acc,YTLJ,UNCHECK) ) * #4#
     *
     * @param strsAfterSplit 将#1# - 100 + ( #2# * v(acc,YE,UNCHECK) + #3# * v(acc,YTLJ,UNCHECK) ) * #4#按照v(, esp(拆分后strsAfterSplit的结果
     * @param linkSymbolList 链接strsAfterSplit的符号的list
     */
    public static String[] dealStrs(String[] strsAfterSplit, ArrayList<String> linkSymbolList) {
        // v( esp( 结尾的则为v( esp( 和 链接后面一个字符串的结果
        List<String> resultList = new ArrayList<>(10);
        // Parallel to resultList: the link symbol that follows each merged fragment. At the end it
        // replaces the caller's linkSymbolList in place.
        List<String> newLinkSymbolList = new ArrayList<>(10);
        int length = strsAfterSplit.length;
        // Holds a pending unary minus, namely a blank fragment plus "-", until the next fragment
        // is emitted.
        String unaryOperation = "";
        for (int i = 0; i < length; i++) {
            // linkSymbolList.get(i) is the symbol between fragment i and i+1. A blank fragment
            // followed by a v(, ## or X( fragment and joined by "-" is treated as a sign, not a
            // subtraction. Its link symbol is dropped through continue.
            if (strsAfterSplit[i].trim().equals("") && i + 1 < length &&
                    (strsAfterSplit[i + 1].contains("v(") || strsAfterSplit[i + 1].contains("##") || strsAfterSplit[i + 1].contains("X("))
                    && "-".equals(linkSymbolList.get(i))) {
                unaryOperation = strsAfterSplit[i] + linkSymbolList.get(i);
                continue;
            } else if ((strsAfterSplit[i].contains("v(") || strsAfterSplit[i].contains("esp(")) && !strsAfterSplit[i].trim().endsWith(")")) {
                // An open v( or esp( call in the last fragment has nothing left to close it, so it
                // is rejected.
                if (i == length - 1) {
                    throw new KDBizException(ResManager.loadKDString("缺少(与之匹配的符号)。",
                            "BizRuleFunctionV_3", "fi-bcm-business", new Object[0]));
                }
                // appendExpr returns the index of the last fragment it consumed, and the loop's
                // i++ then moves past it.
                i = appendExpr(strsAfterSplit, linkSymbolList, resultList, newLinkSymbolList, length, i);
            } else if (strsAfterSplit[i].trim().equals("(")) {
                i = appendExpr(strsAfterSplit, linkSymbolList, resultList, newLinkSymbolList, length, i);
            } else if (strsAfterSplit[i].contains("##")) {
                int begin = strsAfterSplit[i].indexOf("##");
                StringBuilder sb = new StringBuilder(strsAfterSplit[i]);
                // begin stays the position of "##" in the first fragment. Following fragments are
                // joined with their link symbols until the current fragment has "##" after
                // begin+1, or the list ends. A fragment that already holds two "##" is kept as is.
                while (strsAfterSplit[i].indexOf("##", begin + 1) < 0 && i < length - 1) {
                    sb.append(linkSymbolList.get(i)).append(strsAfterSplit[i + 1]);
                    i++;
                }
                addLinkSymbol(linkSymbolList, newLinkSymbolList, i);
                resultList.add(sb.toString());
            } else if (strsAfterSplit[i].contains("X(")) {
                StringBuilder sb = new StringBuilder(strsAfterSplit[i]);
                // Joins following fragments with their link symbols until one ends with ")", so an
                // X( call split at its commas or operators becomes one element again.
                while (!strsAfterSplit[i].trim().endsWith(")") && i < length - 1) {
                    sb.append(linkSymbolList.get(i)).append(strsAfterSplit[i + 1]);
                    i++;
                }
                addLinkSymbol(linkSymbolList, newLinkSymbolList, i);
                resultList.add(sb.toString());
            } else {
                // The link symbol stored for any merged element is the one after its last consumed
                // fragment, which keeps symbols aligned with the new elements.
                addLinkSymbol(linkSymbolList, newLinkSymbolList, i);
                resultList.add(strsAfterSplit[i]);
            }
            // Prepends the pending sign to the element just added. Example: fragments [" ", "v(a",
            // "b)"] with links ["-", "-"] give [" -v(a-b)"].
            if (StringUtils.isNotEmpty(unaryOperation)) {
                String s = resultList.get(resultList.size() - 1);
                resultList.remove(resultList.size() - 1);
                resultList.add(unaryOperation + s);
                unaryOperation = "";
            }
        }
        linkSymbolList.clear();
        linkSymbolList.addAll(newLinkSymbolList);
        return resultList.toArray(new String[0]);
    }

    private static int appendExpr(String[] strsAfterSplit, ArrayList<String> linkSymbolList, List<String> resultList, List<String> newLinkSymbolList, int length, int i) {
        StringBuilder sb = new StringBuilder(strsAfterSplit[i]);
        // Stops at the fragment that ends with ")" or at the last fragment. A following fragment
        // is only added when its link symbol is "-"; for any other symbol the index advances
        // without adding text. Example: ["v(a","b)","c"] with links ["-","+"] gives "v(a-b)" and
        // returns 1.
        while (!strsAfterSplit[i].trim().endsWith(")") && i < length - 1) {
            if ("-".equals(linkSymbolList.get(i))) {
                sb.append("-").append(strsAfterSplit[i + 1]);
            }
            i++;
        }
        addLinkSymbol(linkSymbolList, newLinkSymbolList, i);
        resultList.add(sb.toString());
        return i;
    }

    private static void addLinkSymbol(ArrayList<String> linkSymbolList, List<String> newLinkSymbolList, int i) {
        // There is one symbol fewer than fragments, so the last fragment adds none and an index
        // past the list is skipped.
        if (i < linkSymbolList.size()) {
            newLinkSymbolList.add(linkSymbolList.get(i));
        }
    }

    /**
     * 根据范围获取function名称
     *
     * @param scopeInt 范围的数值
     */
    public static String getFunctionNameByScope(int scopeInt) {
        // Four range values map to a member function call; any other value yields an empty string.
        if (scopeInt == RangeEnum.VALUE_20.getValue()) {
            return "children()";
        } else if (scopeInt == RangeEnum.VALUE_90.getValue()) {
            return "base()";
        } else if (scopeInt == RangeEnum.VALUE_50.getValue()) {
            return "hierarchy()";
        } else if (scopeInt == RangeEnum.VALUE_40.getValue()) {
            return "descendant()";
        }
        return "";
    }


    /**
     * 业务规则编码和名称校验<br>
     * 0 编码和名称都符合规范无重复，1 编码重复，2 名称重复，3 编码和名称都重复
     *
     * @param name   业务规则名称
     * @param number 业务规则编号
     * @param debug  业务规则内容
     * @param id     业务规则id
     */
    public static String validate(String name, String number, String debug, String id, Long modelId) {
        // Bit flags: 1 means duplicate number and 2 means duplicate name, so 3 means both.
        int msgFlag = 0;
        StringBuilder msg = new StringBuilder();
        String result = checkNumberAndName(name, number);
        // When number or name is empty, the duplicate queries are skipped, but the script check
        // below still runs.
        if (StringUtils.isNotEmpty(result)) {
            msg.append(result);
        } else {
            QFilter filter1 = new QFilter("number", "=", number);
            QFilter filter2 = new QFilter("name", "=", name);
            QFilter filter3 = new QFilter("model", "=", modelId);
            // Duplicates are sought within the same model, excluding the rule itself and deleted
            // rules. The id must parse as a long.
            QFilter filter4 = new QFilter("id", "!=", Long.parseLong(id));
            QFilter filter5 = new QFilter("deletestatus", "!=", true);
            QFilter[] qFilters1 = {filter1, filter3, filter4, filter5};
            boolean numberFlag = QueryServiceHelper.exists("bcm_bizruleentity", qFilters1);
            if (numberFlag) {
                msgFlag = 1;
            }
            QFilter[] qFilters2 = {filter2, filter3, filter4, filter5};
            boolean nameFlag = QueryServiceHelper.exists("bcm_bizruleentity", qFilters2);
            if (nameFlag) {
                msgFlag += 2;
            }
            switch (msgFlag) {
                case 1:
                    msg.append(ResManager.loadKDString("编码重复。", "BizRuleUtil_9",
                            "fi-bcm-business", new Object[0]));
                    break;
                case 2:
                    msg.append(ResManager.loadKDString("名称重复。", "BizRuleUtil_10",
                            "fi-bcm-business", new Object[0]));
                    break;
                case 3:
                    msg.append(ResManager.loadKDString("编码和名称重复。", "BizRuleUtil_11",
                            "fi-bcm-business", new Object[0]));
                    break;
                default:
                    break;
            }
        }
        // The script grammar result is always appended, so the returned text combines the field
        // messages and the script messages.
        msg.append(checkScriptGrammar(debug));
        return msg.toString();
    }

    public static String checkScriptGrammar(String script) {
        BizRuleScriptAnalyzer analyzer = new BizRuleScriptAnalyzer(script);
        return analyzer.checkValidate();
    }

    private static String checkNumberAndName(String name, String number) {
        // The number is checked first, so when both are empty only the number message is returned.
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码不能为空。", "BizRuleUtil_12",
                    "fi-bcm-business", new Object[0]);
        }
        if (StringUtils.isEmpty(name)) {
            return ResManager.loadKDString("名称不能为空。", "BizRuleUtil_13",
                    "fi-bcm-business", new Object[0]);
        }
        return "";
    }

    /**
     * 非通用业务规则保存前校验全流程及其名称必输，返回 true 表示有为空的项
     */
    public static boolean checkAllProcessBeforeSave(boolean isCommon, String alloprocess, String alloprocessname) {
        if (isCommon) {
            return false;
        } else {
            // For non-common rules, true when either the process value or its name is empty.
            return !StringUtils.isNotEmpty(alloprocess) || !StringUtils.isNotEmpty(alloprocessname);
        }
    }


    /**
     * 根据业务规则逻辑组件类型获取对应的单据
     */
    public static String getLogicForm(String logicType) {
        // Falls back to the logical calculation form when the type is empty or has no entry in the
        // constant map.
        if (StringUtils.isEmpty(logicType) || StringUtils.isEmpty(BizRuleConstant.LOGIC_FORM_MAP.get(logicType))) {
            return "bcm_bizrulelogicalcal";
        }
        return BizRuleConstant.LOGIC_FORM_MAP.get(logicType);
    }


    /**
     * Localized labels from the business resource bundle. The leading spaces in the finish and
     * start texts are part of the returned strings.
     */
    public static String getDesc5() {
        return ResManager.loadKDString("  执行完成", "BizRuleUtil_8", "fi-bcm-business", new Object[0]);
    }

    public static String getDesc4() {
        return ResManager.loadKDString("  开始执行", "BizRuleUtil_7", "fi-bcm-business", new Object[0]);
    }

    public static String getDesc3() {
        return ResManager.loadKDString("日志输出", "BizRuleUtil_6", "fi-bcm-business", new Object[0]);
    }

    public static String getDesc2() {
        return ResManager.loadKDString("逻辑名称", "BizRuleUtil_5", "fi-bcm-business", new Object[0]);
    }

    public static String getDesc1() {
        return ResManager.loadKDString("逻辑编码", "BizRuleUtil_4", "fi-bcm-business", new Object[0]);
    }

    public static boolean hasConditions(BizRuleComponent conditions) {
        // Calls generateJsScript to decide; a null component or an empty generated script means no
        // conditions.
        return conditions != null && StringUtils.isNotEmpty(conditions.generateJsScript());
    }


    /**
     * 获取 InvElim 目录下所有模板编码与id的对应关系
     */
    public static Map<String, Long> getAllInvTemplateNumberAndIdMap(long modelId) {
        Map<String, Long> map = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId)
                .and("versionnumber", "=", 1).and("templatecatalog.longnumber", "like", "root.InvElim%");
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_papertemplate",
                "id,name,number", new QFilter[]{filter});
        for (DynamicObject template : templates) {
            // As with common templates, a repeated number keeps the id read last.
            map.put(template.getString("number"), template.getLong("id"));
        }
        return map;
    }

}
