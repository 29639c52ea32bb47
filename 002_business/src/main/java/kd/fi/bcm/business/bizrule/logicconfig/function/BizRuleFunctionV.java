/*
 * Validates a business-rule calculation formula and rewrites it as script text in which v()
 * references stay inside quoted string literals, while getRate, esp and some context calls are
 * joined in as code. generateFunctionScript splits jsExpression into statements on ";" and
 * converts each one with getJsFormulaStr. That method first turns the first if(...) into a "( ? :
 * )" ternary through dealIfFunctionStr. It then splits the statement on operators, checks each
 * piece with valid and joins the pieces, tracking whether the output is currently inside an open
 * quote. The bracket count is checked over the joined text, and "##" markers are stripped last.
 * Every format problem is raised as a KDBizException with a localized message.
 */
package kd.fi.bcm.business.bizrule.logicconfig.function;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * 计算公式解析函数
 */
public class BizRuleFunctionV implements BizRuleFunction {

    /**
     * Returned by toString only; script generation reads jsExpression instead.
     */
    private String expression;
    /**
     * Source text for generateFunctionScript, with statements separated by ";".
     */
    private String jsExpression;

    /**
     * Matches one v(, esp( or getRate( call, optionally preceded by abs(, round(, if( and extra
     * "("; valid allows at most one match per piece.
     */
    private static final Pattern pattern = Pattern.compile("(abs\\(|round\\(|if\\()*(\\()*(v\\(|esp\\(|getRate\\()");
    private static final Pattern IF_PATTERN = Pattern.compile("if\\(");
    /**
     * The matched operators and the split on OPERATORSTR stay aligned, so operator i sits between
     * piece i and piece i+1.
     */
    private static final Pattern operator = Pattern.compile("[+\\-*/=?:><]");
    /**
     * A trailing rounding argument: a comma, optional spaces and 0 or a number from 1 to 99, e.g.
     * ",2" or ", 10".
     */
    private static final Pattern afterround = Pattern.compile("((,)\\s*(0|[1-9][0-9]?))");
    private static final String OPERATORSTR = "[+\\-*/=?:><]";
    public static final Log LOG = LogFactory.getLog(BizRuleFunctionV.class);

    public BizRuleFunctionV(String expression,String jsExpression) {
        this.expression = expression;
        this.jsExpression= jsExpression;
    }

    @Override
    public String toString() {
        return expression;
    }

    @Override
    public String generateFunctionScript(){


        String formulaStr = this.jsExpression;
        // String.split drops trailing empty strings, so "a;b;" yields two statements, but an empty
        // statement in the middle still reaches getJsFormulaStr.
        String[] formulaStrs = formulaStr.split(";");


        StringBuilder sb=new StringBuilder();
        String suffix = "," + System.lineSeparator() + "  ";
        for(int i=0;i<formulaStrs.length;i++){
            String str=formulaStrs[i];
            sb.append(getJsFormulaStr(str));
            if(i < formulaStrs.length - 1) {
                sb.append(suffix);
            }
        }
        // Compares only the total counts of "(" and ")" across all statements, not their order or
        // their balance within each statement.
        checkBracketed(sb.toString());
        // The "##" markers were needed up to this point so that changeTojsFormul could find
        // extension-model expressions; removing them leaves the surrounding "+...+" concatenation
        // in place.
        return removeExtendsFormulaSymbol(sb.toString());
    }

    private String removeExtendsFormulaSymbol(String script) {
        return script.replaceAll("##", "");
    }


    /**
     * Converts one statement. It builds a quoted script literal piece by piece, switching between
     * literal text and concatenated code. It throws when the statement is not of the form target
     * "=" expression.
     */
    private StringBuilder getJsFormulaStr(String formulaStr) {

        if(StringUtils.isEmpty(formulaStr)){
            return null;
        }

        //格式化if函数格式
        String newStr = dealIfFunctionStr(formulaStr);

        // The output opens with a quote, so piece 0, the v() target, always starts inside a string
        // literal.
        StringBuilder sb=new StringBuilder("\"");
        //格式化运算符
        Matcher m = operator.matcher(newStr);
        ArrayList<String> list = new ArrayList<>(10);
        while(m.find()){
            list.add(m.group());
        }

        //格式化函数
        String[] strsAfterSplit = newStr.split(OPERATORSTR);
        // BizRuleUtil.dealStrs regroups the pieces against the operator list; the check below
        // needs exactly one more piece than there are operators.
        String[] strs = BizRuleUtil.dealStrs(strsAfterSplit,list);

        // A statement holding a single piece, e.g. "v('A')" with no operator, is rejected here.
        if(strs.length<=1 || strs.length != list.size()+1){
            throw new KDBizException(ResManager.loadKDString("公式格式错误。请检查左右等式。","BizRuleFunctionV_0","fi-bcm-business", new Object[0]));
        }
        // At least two pieces means the operator list is never empty here, so the first operator
        // must be "="; when an if( exists, an "=" must come before it, which places the if on the
        // right-hand side.
        if ((list.size() <= 0 ||list.get(0).equals("=")) && (formulaStr.indexOf("if(") <= -1 || formulaStr.substring(0,formulaStr.indexOf("if(")).contains("="))) {
            if(StringUtils.isEmpty(strs[0])){
                throw new KDBizException(ResManager.loadKDString("目标函数不能为空。","BizRuleFunctionV_1","fi-bcm-business", new Object[0]));
            }
            if(!strs[0].contains("v(")){
                throw new KDBizException(ResManager.loadKDString("目标函数必须是V公式。","BizRuleFunctionV_2","fi-bcm-business", new Object[0]));
            }
            // flagList.get(i) is TRUE when the output after piece i still ends inside an open
            // quote, so the next operator can be written as literal text; FALSE means it ended
            // with a code expression and a new quote has to be opened with +".
            List<Boolean> flagList  = new ArrayList<>(strs.length);
            for(int i=0;i<strs.length;i++){
                boolean valid = false;
                try {
                    valid = valid(strs[i]);
                } catch (Exception e) {
                    LOG.error("validate formula error!",e);
                    throw new KDBizException(ResManager.loadKDString("公式格式错误。请检查左右等式。","BizRuleFunctionV_0","fi-bcm-business", new Object[0]));
                }
                if(!valid){
                    throw new KDBizException(ResManager.loadKDString("公式格式错误。请检查左右等式。","BizRuleFunctionV_0","fi-bcm-business", new Object[0]));
                }
                // Conversion runs after validation, so valid always sees the piece as the user
                // wrote it.
                strs[i] = changeTojsFormul(strs[i]);
                if(i == 0){
                    sb.append(strs[0]);
                    flagList.add(Boolean.TRUE);
                }else {
                    // isVformula is true for any piece without getRate( or esp(, so numbers and
                    // ternaries take this branch too.
                    if(isVformula(strs[i])){
                        if (strs[i-1].contains("v(") || strs[i-1].contains("V(") || flagList.get(i-1)) {
                            sb.append(list.get(i-1)).append(strs[i]);
                        } else {
                            // The previous piece ended as code, so this writes +"op"+" and leaves
                            // the quote open for the v() text; a quote closes the last piece.
                            sb.append("+").append("\"").append(list.get(i-1)).append("\"").append("+").append("\"").append(strs[i]);
                        }
                        if(i == strs.length - 1) {
                            sb.append("\"");
                        }
                        flagList.add(Boolean.TRUE);
                    } else {
                        // Splits the piece into literal text before the call (e.g. "(" or
                        // "round("), the call itself as code, and any literal tail after it.
                        String beforeStr = getBeforeStr(strs[i]);
                        String afterStr = getAfterStr(strs[i]);
                        String str = strs[i].substring(beforeStr.length(), strs[i].length()-afterStr.length());

                        if (isVformula(strs[i-1]) || flagList.get(i-1)) {
                            // E.g. pieces v('A'), v('B') and getRate('X') with operators "=" and
                            // "+" produce "v('A')=v('B')+"+getRate('X'); with no tail, the output
                            // stays in code mode and FALSE is recorded.
                            sb.append(list.get(i-1)).append(beforeStr).append("\"").append("+").append(str);
                            if(StringUtils.isNotEmpty(afterStr)){
                                sb.append("+\"").append(afterStr);
                                flagList.add(Boolean.TRUE);
                                if(i == strs.length - 1) {
                                    sb.append("\"");
                                }
                            } else {
                                flagList.add(Boolean.FALSE);
                            }
                        } else {
                            // The previous piece ended as code, so a new quote is opened to carry
                            // the operator and any prefix before the call is concatenated again.
                            if(StringUtils.isNotEmpty(beforeStr)){
                                sb.append("+\"").append(list.get(i-1)).append(beforeStr).append("\"").append("+").append(str);
                            } else {
                                sb.append("+\"").append(list.get(i-1)).append("\"").append("+").append(str);
                            }
                            if(StringUtils.isNotEmpty(afterStr)){
                                sb.append("+\"").append(afterStr);
                                flagList.add(Boolean.TRUE);
                                if(i == strs.length - 1) {
                                    sb.append("\"");
                                }
                            } else {
                                flagList.add(Boolean.FALSE);
                            }
                        }
                    }
                }
            }
        }else{
            throw new KDBizException(ResManager.loadKDString("公式格式错误。请检查左右等式。","BizRuleFunctionV_0","fi-bcm-business", new Object[0]));
        }

        return sb;
    }

    /**
     * Rewrites only the first if(cond, a, b) in the statement as "(cond ? a : b)". The call is
     * parsed with the formula pool after v(), getRate and ## parts are protected, then the
     * original texts are put back. It throws unless there are exactly three parameters and a
     * comparison condition.
     */
    private String dealIfFunctionStr(String formulaStr) {

        //处理if函数，转换为?:
        String newStr = formulaStr;
        Matcher ifMatch = IF_PATTERN.matcher(formulaStr);
        while (ifMatch.find()){
            int start = ifMatch.start();
            String sub = formulaStr.substring(start);
            char[] chars = sub.toCharArray();
            int bracket = 0;

            StringBuilder ifStr = new StringBuilder();
            // Collects the if call up to its matching ")": a ")" closes the call only when the
            // depth would fall to zero, and deeper ")" are kept as ordinary characters.
            for (char aChar : chars) {
                if (aChar == ')') {
                    if (bracket - 1 > 0) {
                        bracket = bracket - 1;
                    } else {
                        ifStr.append(aChar);
                        break;
                    }
                }
                if (aChar == '(') {
                    bracket = bracket + 1;
                }
                ifStr.append(aChar);
            }

            // Original v('...') texts are queued in source order, because revertFormulaParam puts
            // them back in place of the V(...) text produced by the parsed parameters.
            Queue<String> vQueue = getVQueue(ifStr);
            // Each getRate(...) is replaced by an argument-less getRate() before parsing, and its
            // full text is queued so it can be restored in the same order.
            Matcher matcher = Pattern.compile("getRate\\([^)]*\\)").matcher(ifStr);
            String afterIf = ifStr.toString();
            Queue<String> getRates = new ArrayDeque<>();
            while (matcher.find()) {
                String group = matcher.group();
                afterIf = afterIf.replace(group, "getRate()");
                getRates.add(group);
            }
            // Extension-model blocks "##...##" are replaced by X() for parsing and queued for
            // restoration.
            Matcher extMatcher = Pattern.compile("##[^#]*##").matcher(afterIf);
            Queue<String> xdmQueue = new ArrayDeque<>();
            while (extMatcher.find()) {
                String str = extMatcher.group();
                afterIf = afterIf.replace(str, "X()");
                xdmQueue.add(str);
            }

            FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(afterIf);
            List<IFormula> iFormulas = poolMng.pull("IF");
            //if函数必须有三个参数，且条件必须是BinaryOperationExpr
            if (CollectionUtils.isEmpty(iFormulas) || iFormulas.get(0).getParamList().size() != 3) {
                throw new KDBizException(ResManager.loadKDString("公式格式错误。请检查if函数。","BizRuleFunctionV_5","fi-bcm-business", new Object[0]));
            }

            ParamItem paramItem1 = iFormulas.get(0).getParamList().get(0);
            int operationType;
            if(paramItem1.getParam() instanceof BinaryOperationExpr){
                operationType = ((BinaryOperationExpr) paramItem1.getParam()).getOperationType();
            } else {
                throw new KDBizException(ResManager.loadKDString("if函数必须是逻辑表达式","BizRuleFunctionV_6","fi-bcm-business", new Object[0]));
            }

            // Only operation types 10 to 14 are accepted as the condition; for type 10, each "="
            // in the condition becomes "==" below.
            if (!(operationType >= 10 && operationType <= 14)){
                throw new KDBizException(ResManager.loadKDString("if函数必须是逻辑表达式","BizRuleFunctionV_6","fi-bcm-business", new Object[0]));
            }

            // One queue serves all three parameters, used in the order condition, then-value,
            // else-value, so the V(...) order in the parameters must match the source order.
            String first = revertFormulaParam(vQueue, paramItem1.toString());
            if(operationType == 10){
                //条件中的=转换为==
                first = first.replace("=", "==");
            }
            String second = revertFormulaParam(vQueue, iFormulas.get(0).getParamList().get(1).toString());
            String third = revertFormulaParam(vQueue, iFormulas.get(0).getParamList().get(2).toString());

            StringBuilder builder = new StringBuilder("(");
            builder.append(first);
            builder.append(" ? ");
            builder.append(second);
            builder.append(" : ");
            builder.append(third);
            builder.append(")");
            newStr = newStr.replace(ifStr, builder);

            // replaceFirst treats "GETRATE()" as a regex, where "()" is an empty group, so only
            // "GETRATE" is swapped for the saved call; the "()" left behind is removed by the
            // empty-bracket cleanup below.
            Matcher specialMatch = Pattern.compile("GETRATE\\(\\)").matcher(newStr);
            while (specialMatch.find()) {
                String group = specialMatch.group();
                newStr = newStr.replaceFirst(group, getRates.poll());
            }

            Matcher xdmMatch = Pattern.compile("X\\(\\)").matcher(newStr);
            while (xdmMatch.find()) {
                String group = xdmMatch.group();
                // Pattern.quote makes the whole "X()" match, so each placeholder is fully replaced
                // by its saved "##...##" block.
                newStr = newStr.replaceFirst(Pattern.quote(group), xdmQueue.poll());
            }


            //去掉剩余的空括号
            newStr = newStr.replaceAll("(?<!getLastPeriod|getLastYearEnd|\\.lastYear|\\.parent)\\(\\)", "");
            //只处理第一个if函数
            break;
        }

        return newStr;
    }


    /**
     * Replaces each V(...) without nested brackets in the parsed text with the next queued
     * original. If the queue is empty, the V(...) text stays as it is. ABS(, ROUND( and ESP( are
     * then lowercased.
     */
    private String revertFormulaParam(Queue<String> queue, String old) {
        String newStr = old;
        Matcher matcher1 = Pattern.compile("V\\([^)(]*\\)").matcher(old);
        while (matcher1.find()) {
            String group = matcher1.group();
            String vFormula = queue.poll();
            if (vFormula == null) {
                continue;
            }
            newStr = newStr.replace(group, vFormula);
        }
        Pattern compile = Pattern.compile("(ABS|ROUND|ESP)\\(");
        Matcher matcher2 = compile.matcher(newStr);
        while (matcher2.find()) {
            String group = matcher2.group();
            newStr = newStr.replace(group, group.toLowerCase());
        }
        return newStr;
    }

    private Queue<String> getVQueue(StringBuilder ifBuilder) {
        // 取出所有v()公式
        String src = ifBuilder.toString();
        Queue<String> queue = new LinkedList<>();
        // Captures only v('...') with a quoted argument and no brackets inside.
        Matcher matcher = Pattern.compile("v\\('[^)(]*'\\)").matcher(src);
        while (matcher.find()) {
            String group = matcher.group();
            queue.add(group);
        }
        return queue;
    }


    private String addQuotation(StringBuilder param) {
        StringBuilder sb = new StringBuilder();

        Pattern compile = Pattern.compile("v\\([^)]\\)");
        Matcher matcher = compile.matcher(param);
        int start = 0;
        while (matcher.find()) {
            int startIndex = matcher.start();
            int endIndex = matcher.end();
            if (startIndex > start) {
                sb.append(param.substring(start, startIndex));
            }
            String group = matcher.group();
            String replace = group.replace("v(", "v('");
            replace = replace.replace(")", "')");

            sb.append(replace);
            start = endIndex;
        }
        if (start == 0) {
            sb = param;
        } else {
            sb.append(param.substring(start + 1));
        }
        return sb.toString();
    }

    /**
     * Throws with a message naming the missing side when the counts of "(" and ")" differ.
     */
    private void checkBracketed(String jsformula){
        String whitOutLeft = jsformula.replaceAll("\\(","");
        String whitoutRight = jsformula.replaceAll("\\)","");
        if(whitOutLeft.length()>whitoutRight.length()){
            throw new KDBizException(ResManager.loadKDString("缺少)与之匹配的符号(。","BizRuleFunctionV_4","fi-bcm-business", new Object[0]));
        }
        if(whitOutLeft.length()<whitoutRight.length()){
            throw new KDBizException(ResManager.loadKDString("缺少(与之匹配的符号)。","BizRuleFunctionV_3","fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Classifies a piece as plain v() text unless it calls getRate( or esp(, which must be joined
     * in as code.
     */
    private Boolean isVformula(String str){
        if(str.contains("getRate(")||str.contains("esp(")){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Returns the literal prefix before the first getRate(, else before esp(, else before if(; it
     * is empty when none of these occur.
     */
    private String getBeforeStr(String str){
        String beforeStr = "";
        if(str.indexOf("getRate(")!=-1){
            beforeStr = str.substring(0,str.indexOf("getRate("));
        }else if(str.indexOf("esp(")!=-1){
            beforeStr = str.substring(0,str.indexOf("esp("));
        }else if(str.indexOf("if(")!=-1){
            beforeStr = str.substring(0,str.indexOf("if("));
        }
        return beforeStr;
    }

    /**
     * Returns the literal tail after a function call. E.g. "round(getRate('X'),2)" takes "),2)"
     * from the first ")", then cuts after the next ")" to give ",2)"; for "getRate('X')" the
     * single ")" gives "".
     */
    private String getAfterStr(String str){
        String afterStr="";
        if (str.contains("v(") || str.contains("getRate(") || str.contains("esp(")){
            // These forms contain their own "()", so the first ")" belongs to them and one more
            // ")" is skipped.
            if(str.contains("getLastYearEnd()") || str.contains("getLastPeriod()")
                    || str.contains("ctx.E.parent().controlOrg") || str.contains("FY@ctx.FY.lastYear()")){
                afterStr = str.substring(str.indexOf(")")+1);
                if(afterStr.length()==1){
                    afterStr = "";
                }else{
                    afterStr = afterStr.substring(afterStr.indexOf(")")+1);
                }
            }else {
                afterStr = str.substring(str.indexOf(")"));
                if(afterStr.length()==1){
                    afterStr = "";
                }else{
                    afterStr = afterStr.substring(afterStr.indexOf(")")+1);
                }
            }
        } else if(str.contains(",")){
            afterStr = str.substring(str.indexOf(","));
        } else if(str.contains(")")){
            afterStr = str.substring(str.indexOf(")"));
        }
        return afterStr;
    }

    /**
     * Rewrites context references inside a piece so that they are evaluated as code rather than
     * kept as quoted text.
     */
    private String changeTojsFormul(String str){
        if(str.contains("esp(") || str.contains("ctx.E.number") || str.contains("getLastYearEnd()")
                || str.contains("FY@ctx.FY.lastYear()") || str.contains("getLastPeriod()")){
            if(str.contains("ctx.E.number")){
                // Unquotes ctx.E.number and, when the outer condition holds,
                // ctx.E.parent().controlOrg so they read as expressions.
                str = str.replace("\"ctx.E.number\"", "ctx.E.number");
            }
            if(str.contains("ctx.E.parent().controlOrg")){
                str = str.replace("\"ctx.E.parent().controlOrg\"", "ctx.E.parent().controlOrg");
            }
            if(str.contains("getLastYearEnd()")){
                // Wrapping in "+...+" closes the surrounding literal, concatenates the call's
                // result and reopens the literal.
                str = str.replace("getLastYearEnd()", "\"+getLastYearEnd()+\"");
            }
            if(str.contains("FY@ctx.FY.lastYear()")){
                // Only ctx.FY.lastYear() is wrapped, so "FY@" stays literal text.
                str = str.replace("ctx.FY.lastYear()", "\"+ctx.FY.lastYear()+\"");
            }
            if(str.contains("getLastPeriod()")){
                str = str.replace("getLastPeriod()", "\"+getLastPeriod()+\"");
            }
        }

        // Only the first "##...##" pair in the piece is wrapped as "+##...##+"; the markers
        // themselves are stripped later.
        if(str.contains("##")){
            int xdmBeginPos = str.indexOf("##");
            int xdmEndPos = str.indexOf("##", xdmBeginPos + 1);
            String xdmExpr = str.substring(xdmBeginPos, xdmEndPos + "##".length());
            String xdmExprTransform = String.format("\"+%s+\"", xdmExpr);
            str = str.replace(xdmExpr, xdmExprTransform);
        }
        return str;
    }

    //公式校验
    public boolean valid(String vFormula){
        //扩维模型
        if(vFormula.contains("XDM[")){
            // Pieces from the extension model (containing "XDM[") are accepted without further
            // checks.
            return true;
        }
        String afterTrim = vFormula.trim();
        Matcher matcher = pattern.matcher(afterTrim);
        int count = 0;
        while (matcher.find()) {
            String group = matcher.group();
            // indexOf finds the first occurrence of the match; the text before it, with "("
            // removed, must be empty or a lone "-". E.g. "-v('A')" passes, but "2v('A')" fails.
            if(afterTrim.indexOf(group)>0){
                String beforeStr = afterTrim.substring(0,afterTrim.indexOf(group));
                beforeStr = beforeStr.replaceAll("\\(","");
                if(StringUtils.isNotEmpty(beforeStr)&&!"-".equals(beforeStr)){
                    return false;
                }
            }
            count++;
            // A piece may hold at most one v(, esp( or getRate( call, so "v('A')v('B')" fails.
            if(count >1){
                return false;
            }
        }

        // Always true here, because a count above one has already returned.
        if (count <= 1) {
            String checkNumberStr = afterTrim.replaceAll("\\)", "");
            checkNumberStr = checkNumberStr.replaceAll("\\(", "");
            // Pieces that are plain numbers once brackets are removed, e.g. "(100)", pass; any
            // other text must have a valid tail after its call.
            if(StringUtils.isNotEmpty(checkNumberStr)&&!NumberUtils.isNumber(checkNumberStr)){
                return checkAfterFormulaStr(afterTrim);
            }
        }
        return true;
    }

    /**
     * Requires the piece to end with ")" and accepts at most one rounding argument after the call.
     * E.g. "round(v('A'),2)" leaves ",2" after ")" is stripped, which matches and is consumed
     * entirely, so it passes; ",2x" leaves "x" and fails.
     */
    private boolean checkAfterFormulaStr(String afterTrim) {

        if(afterTrim.charAt(afterTrim.length()-1) != ')'){
            return Boolean.FALSE;
        }

        String str = getAfterStr(afterTrim);
        str = str.replaceAll("\\)","");
        // Zero commas also pass this test (-1 equals -1), so a non-empty tail without a comma
        // falls through to the leftover check and fails.
        if(StringUtils.isNotEmpty(str) && str.indexOf(",")==str.lastIndexOf(",")) {
            Matcher matcher = afterround.matcher(str);
            while (matcher.find()) {
                String group = matcher.group();
                // The matched argument must start the remaining text; anything before it makes the
                // piece invalid.
                if (str.indexOf(group) > 0) {
                    return false;
                }
                str = str.substring(group.length());
            }
            if(str.length() > 0) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        return Boolean.TRUE;
    }
}
