/*
 * Converts rule formulas between the text a user types, marked-up text for a front-end formula
 * editor, and a code string paired with display names, using the page cache as the store they
 * share. packHyperClickText splits text on semicolons and operators and wraps each v(, getRate(,
 * esp( or X( call in a {"sign","text"} marker under a random sign, caching what the sign stands
 * for. rebuildFormula and transFormula later resolve signs from that same cache, so they depend on
 * those entries having been put first. The pack methods build {operate, data} JSON commands for
 * the editor, and buildScript joins a rule's entry scripts into one script.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 业务规则公式通用构建类
 */
public class BizRuleConfigFormulaHelper {

    /**
     * Sign prefixes: getComboSign puts one at the front of each marker key, and transFormula uses
     * them to tell marker segments apart from plain text.
     */
    public static final String FORMULASIGN_FX = "formula_fx_";

    public static final String GETRATEACB = "getratelacb";

    public static final String ESPFORMULACB = "espformulacb";

    public static final String TEMPFORMULACB = "formula_temp_";

    /**
     * Sign suffix for every v( call after the first operand of a piece, and for extra v( calls
     * found by appendMultiStr.
     */
    public static final String SOURCE = "1";

    /**
     * Sign suffix given to a v( call in the first operand of each piece.
     */
    public static final String TARGET = "2";

    /**
     * 封装新增文本指令
     */
    public static Object packAddText(String key, String text) {
        StringBuilder sb = new StringBuilder();
        // Produces {"key","text"} with no escaping, so a quote in key or text ends up in the
        // string unchanged.
        sb.append("{\"").append(key).append("\",\"").append(text).append("\"}");
        JSONObject data = new JSONObject();
        data.put("operate", "addText");
        data.put("data", sb.toString());
        return data;
    }

    /**
     * 封装获取文本指令
     */
    public static Object packGetText() {
        JSONObject data = new JSONObject();
        data.put("operate", "getText");
        data.put("data", TimeServiceHelper.getTimeStamp());
        return data;
    }

    /**
     * 封装更新文本指令
     */
    public static Object packUpdateText(String text) {
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        data.put("data", text);
        // Attaches the current time in milliseconds alongside the text.
        data.put("time", new Date().getTime());
        return data;
    }

    public static String getComboSign(String type, String chooseType) {
        String testSign = "";
        if (StringUtils.isNotEmpty(chooseType)) {
            // Builds the type, then five random letters or digits in lower case, then _chooseType
            // if one is given, e.g. "formula_fx_" + "k3p9a" + "_2" gives "formula_fx_k3p9a_2".
            testSign = type + RandomStringUtils.randomAlphanumeric(5)
                    .toLowerCase(Locale.ENGLISH) + "_" + chooseType;
        } else {
            testSign = type + RandomStringUtils.randomAlphanumeric(5)
                    .toLowerCase(Locale.ENGLISH);
        }
        return testSign;
    }

    /**
     * 将{key,value}格式转换为code值
     */
    public static String transFormula(String formula, IPageCache pageCache) {
        // Splitting first on { and then on } drops every brace and keeps the text between them as
        // separate pieces, e.g. a{"k"}b becomes a, "k", b; split also drops empty trailing pieces.
        List<String> strLs = Lists.newArrayList();
        String[] leftStrs = formula.split("\\{");
        for (String leftStr : leftStrs) {
            String[] rightStrs = leftStr.split("\\}");
            for (String rightStr : rightStrs) {
                strLs.add(rightStr);
            }
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder sbName = new StringBuilder();
        for (String str : strLs) {
            // A piece holding a sign prefix is read as a marker: its first and last characters
            // (the quotes) are stripped to give the cache key, and its cached value and its cached
            // key + "name" are appended in place of the piece.
            if ((str.contains(FORMULASIGN_FX)) || str.contains(GETRATEACB)
                    || str.contains(ESPFORMULACB)
                    || str.contains(TEMPFORMULACB)) {
                sb.append(
                        pageCache.get(str.subSequence(1, str.length() - 1).toString()));
                sbName.append(pageCache.get(
                        str.subSequence(1, str.length() - 1).toString() + "name"));
            } else if (str.contains("formula_extends_")) {
                sb.append(pageCache
                        .get("bizruleformula_" + str.subSequence(1, str.length() - 1)
                                .toString()));
                sbName.append(pageCache.get(
                        str.subSequence(1, str.length() - 1).toString() + "name"));
            } else {
                sb.append(str);
                sbName.append(str);
            }
        }
        // Result is the code text, then @@@, then the display-name text, in one string.
        return sb.append("@@@").append(sbName).toString();
    }

    /**
     * 将以分号分隔的多段公式转换为带{key,value}标记的文本，并把各段公式缓存到页面缓存
     */
    public static Object packHyperClickText(String text, IPageCache pageCache) {
        StringBuilder sb = new StringBuilder();
        JSONObject data = new JSONObject();
        String[] strs = text.split(";");
        for (int i = 0; i < strs.length; i++) {
            sb.append(getHyperformulData(strs[i], pageCache));
            // split drops a trailing empty piece, so a ; is appended after every piece when the
            // input ends with one, e.g. "a;b;" comes back as "a';b';", where a' and b' are the
            // converted pieces.
            if (i != strs.length - 1 || text.lastIndexOf(";") == text.length() - 1) {
                sb.append(";");
            }
        }
        data.put("operate", "updateText");
        data.put("data", sb.toString());
        return data;
    }

    private static StringBuilder getHyperformulData(String text, IPageCache pageCache) {
        StringBuilder sb = new StringBuilder();
        String regex = "[\\+\\-\\*/=]";
        Matcher m = Pattern.compile(regex).matcher(text);
        // Operators are collected in the order they appear so they can be put back between the
        // pieces after each piece is rewritten.
        ArrayList<String> list = new ArrayList<>(10);
        while (m.find())
            list.add(m.group());
        String[] strsAfterSplit = text.split("\\+|-|\\*|/|=");
        String[] strs = BizRuleUtil.dealStrs(strsAfterSplit, list);
        // Throws only when at most two pieces remain and their count is not one more than the
        // number of operators; with three or more pieces no count check is made.
        if (strs.length <= 2 && strs.length != list.size() + 1) {
            throw new KDBizException(ResManager.loadKDString("公式格式错误。", "BizRuleConfigFormulaHelper_0", "fi-bcm-formplugin", new Object[0]));
        }
        int i = 0;
        for (String str : strs) {
            String sign = "";
            String beforeStr = "";
            String afterStr = "";
            if ((str.contains("V(")) || (str.contains("v("))) {
                str = str.replace("V(", "v(");
                // The first operand of the piece, usually the left of =, gets suffix 2 and every
                // later one gets suffix 1.
                if (i == 0) {
                    sign = getComboSign("formula_fx_", "2");
                } else {
                    sign = getComboSign("formula_fx_", "1");
                }
                // beforeStr keeps any text in front of the call so it can be written outside the
                // marker.
                if (str.indexOf("v(") != 0)
                    beforeStr = str.substring(0, str.indexOf("v("));
            } else if (str.contains("getRate(")) {
                sign = getComboSign("getratelacb", "");
                if (str.indexOf("getRate(") != -1)
                    beforeStr = str.substring(0, str.indexOf("getRate("));
            } else if (str.contains("esp(")) {
                sign = getComboSign("espformulacb", "");
                if (str.indexOf("esp(") != -1)
                    beforeStr = str.substring(0, str.indexOf("esp("));
            } else if (str.contains("X(")) {
                sign = getComboSign("formula_extends_", "");
                if (str.indexOf("X(") != -1)
                    beforeStr = str.substring(0, str.indexOf("X("));
            }
            // Checked again after V( has been changed to v(, so upper-case calls take this branch
            // as well.
            if ((str.contains("v(")) || (str.contains("getRate(")) || (str.contains("esp("))) {
                appendMultiStr(pageCache, sb, str, sign, beforeStr);
            } else if (str.contains("X(")) {
                // For X( calls the marker shows the expression formatted by
                // ChkFormulaServiceHelper, while the unformatted call is cached under
                // "bizruleformula_" + sign for transFormula.
                afterStr = getAfterStr(str, beforeStr);
                sb.append(beforeStr);
                sb.append("{\"");
                sb.append(sign);
                sb.append("\",\"");
                String formatXdmExpression = ChkFormulaServiceHelper.formatXdmExpression(str);
                sb.append(formatXdmExpression);
                sb.append("\"}");
                sb.append(afterStr);
                pageCache.put(sign, formatXdmExpression);
                str = str.substring(beforeStr.length(), str.length() - afterStr.length());
                pageCache.put("bizruleformula_" + sign, str);
            } else {
                sb.append(str);
            }
            // Puts back the operator that followed piece i; this assumes dealStrs returns no more
            // pieces than operators plus one.
            if (i != strs.length - 1) {
                sb.append(list.get(i));
            }
            i++;
        }
        return sb;
    }

    private static void appendMultiStr(IPageCache pageCache, StringBuilder sb, String str, String sign, String beforeStr) {
        String afterStr = getAfterStr(str, beforeStr);
        // Trims str to the call itself, e.g. with no beforeStr, v(A)+ leaves v(A) once afterStr is
        // removed.
        str = str.substring(beforeStr.length(), str.length() - afterStr.length());
        String jsStr = getJsFormula(str);
        // Caches expression text to its JS form and sign to expression text, which rebuildFormula
        // and transFormula look up later.
        pageCache.put(str, jsStr);
        pageCache.put(sign, str);
        sb.append(beforeStr);
        sb.append("{\"");
        sb.append(sign);
        sb.append("\",\"");
        sb.append(str);
        sb.append("\"}");
        // A further v( call in the remaining text gets its own marker with a new suffix-1 sign,
        // through recursion, until no v( remains.
        if (afterStr.contains("v(")) {
            String before = afterStr.substring(0, afterStr.indexOf("v("));
            appendMultiStr(pageCache, sb, afterStr, getComboSign("formula_fx_", "1"), before);
        } else {
            sb.append(afterStr);
        }
    }

    private static String getJsFormula(String str) {
        if (str.contains("v(")) {
            // Quotes the v( argument for JS: the first ( becomes (', all double quotes are removed
            // and the last character is replaced by '), e.g. v("A") becomes v('A').
            str = str.replaceFirst("\\(", "('");
            str = str.replace("\"", "");
            str = str.substring(0, str.length() - 1) + "')";
            return str;
        }
        // Any other call, such as getRate(, takes the comma-based rewrite below.
        return getTemporaryStr(str);
    }

    private static String getTemporaryStr(String getRateformula) {
        String[] strs = getRateformula.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strs.length; i++) {
            // Double quotes are removed only from the first two comma-separated parts, e.g.
            // getRate("USD","CNY","x") becomes getRate(USD,CNY,"x").
            if (i <= 1) {
                sb.append(strs[i].replaceAll("\"", ""));
            } else {
                sb.append(strs[i]);
            }
            if (i != strs.length - 1)
                sb.append(",");
        }
        return sb.toString();
    }

    // 取公式段中首个函数调用结束后剩余的文本
    private static String getAfterStr(String str, String before) {
        // Returns what follows the first call in the piece, or an empty string when nothing but
        // its closing bracket follows.
        String afterStr = "";
        int bracket;
        // These tokens bring their own "()" inside the call, so the first ) found belongs to them
        // and the call's own ) is looked for after it.
        if (!str.contains("getLastYearEnd()") && !str.contains("getLastPeriod()")
                && !str.contains("ctx.E.parent().controlOrg")
                && !str.contains("FY@ctx.FY.lastYear()")) {
            // The ) index is taken in the text after before but then used as an index into str.
            if (before.length() > 0) {
                bracket = str.substring(str.indexOf(before) + before.length())
                        .indexOf(")");
            } else {
                bracket = str.indexOf(")");
            }
            // If the text from the bracket on is just ")", nothing follows the call; otherwise
            // everything after the first ) in it is kept.
            afterStr = str.substring(bracket);
            if (afterStr.length() == 1) {
                afterStr = "";
            } else {
                afterStr = afterStr.substring(afterStr.indexOf(")") + 1);
            }
        } else {
            // E.g. v(A,getLastPeriod()) gives ")" after the inner bracket, so afterStr is empty.
            afterStr = str.substring(str.indexOf(")") + 1);
            if (afterStr.length() == 1) {
                afterStr = "";
            } else {
                afterStr = afterStr.substring(afterStr.indexOf(")") + 1);
            }
        }
        return afterStr;
    }

    /**
     * 拼接js公式
     */
    public static String rebuildFormula(String formula, IPageCache pageCache) {
        // Walks the text a character at a time, copying it unchanged except at each {, where it
        // reads a {"key"} marker and writes {"key","text"} with text taken from the page cache.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < formula.length(); i++) {
            char c = formula.charAt(i);
            if (c == '{') {
                sb.append(c);
                // Copies the opening quote after {, then copies the key up to and including its
                // closing quote while collecting it in keysb.
                sb.append(formula.charAt(++i));
                StringBuilder keysb = new StringBuilder();
                for (++i; i < formula.length(); i++) {
                    c = formula.charAt(i);
                    sb.append(c);
                    if (c == '"')
                        break;
                    keysb.append(c);
                }
                String key = keysb.toString();
                String text = "";
                // When the key is cached, the JS form of its text is cached again under the text,
                // so rebuilt formulas have the same entries that appendMultiStr puts.
                if (pageCache.get(key) != null) {
                    text = pageCache.get(key);
                    String jsText = getJsFormula(text);
                    pageCache.put(text, jsText);
                }
                // An uncached key gives an empty text, {"key",""}; the character after the key's
                // closing quote, normally }, closes the marker.
                sb.append(",\"").append(text).append('"');
                sb.append(formula.charAt(++i));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 根据配置规则生成js前置脚本
     */
    public static String buildScript(DynamicObject bizRule) {
        // Entries marked deleted are skipped, so a rule with no entries or only deleted ones
        // yields an empty string.
        DynamicObjectCollection logics = bizRule.getDynamicObjectCollection("entryentity");
        String lineSp = System.lineSeparator();
        StringBuilder sb = new StringBuilder();
        boolean firstValidRuleLogic = true;
        for (int i = 0; i < logics.size(); i++) {
            DynamicObject lg = logics.get(i);
            if (BizRuleHelper.isDelete(lg))
                continue;
            // The header block with the rule's number, name, allocation process name and
            // description is written once, before the first entry that is not deleted.
            if (firstValidRuleLogic) {
                sb.append("/**")
                        .append(lineSp).append(" * ").append(ResManager.loadKDString("配置规则编码 ", "BizRuleConfigSaveOp_0", "fi-bcm-opplugin", new Object[0])).append(bizRule.getString("number"))
                        .append(lineSp).append(" * ").append(ResManager.loadKDString("配置规则名称 ", "BizRuleConfigSaveOp_1", "fi-bcm-opplugin", new Object[0])).append(bizRule.getString("name"))
                        .append(lineSp).append(" * ").append(ResManager.loadKDString("分配过程 ", "BizRuleConfigSaveOp_2", "fi-bcm-opplugin", new Object[0])).append(bizRule.getString("alloprocessname"))
                        .append(lineSp).append(" * ").append(ResManager.loadKDString("说明 ", "BizRuleConfigSaveOp_3", "fi-bcm-opplugin", new Object[0])).append(bizRule.getString("description"))
                        .append(lineSp).append(" */").append(lineSp).append(lineSp);
            }
            // Each entry's logic_js is followed by a blank line to keep entries apart in the
            // joined script.
            sb.append(lg.get("logic_js")).append(lineSp)
                    .append(lineSp);
            firstValidRuleLogic = false;
        }
        return sb.toString();
    }


}
