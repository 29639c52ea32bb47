/*
 * Splits an assignment expression into a target and a formula at its equals sign. Expressions
 * starting with value(, v( or V( go to a character scanner that expects one quoted member list
 * inside the parentheses. All others are split at the first '=', the left side must consist only
 * of dimension@member tokens, and each dimension@member run on the right is wrapped as v("...").
 * Malformed input raises a WrappedException around a RuntimeException with a localized message.
 */
package kd.fi.bcm.computing;

import java.util.Comparator;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.mozilla.javascript.WrappedException;

/**
 * <h1>表达式解析类：拆分等号左右两边</h1>.
 */
public class LambdaParser {

    /**
     * 解析维度编码@维度成员编码格式的起始正则表达式.
     */
    private static final Pattern DIMENSION_COMPOSITION_START =
        Pattern.compile("(?!\")[_a-zA-Z][_a-zA-Z0-9]*@[-a-zA-Z0-9_.]+(?:,\\s*)?");
    /**
     * 解析维度编码@维度成员编码格式的结束正则表达式（后接运算符或右括号）.
     */
    private static final Pattern DIMENSION_COMPOSITION_END_1 =
        Pattern.compile("(?!\")[_a-zA-Z][_a-zA-Z0-9]*@[-a-zA-Z0-9_.]+(?=\\s*[+\\-*/:?)<>=!])");
    /**
     * 解析维度编码@维度成员编码格式的结束正则表达式（位于表达式末尾）.
     */
    private static final Pattern DIMENSION_COMPOSITION_END_2 =
        Pattern.compile("(?!\")[_a-zA-Z][_a-zA-Z0-9]*@[-a-zA-Z0-9_.]+\\s*$");
    /**
     * 判断是否为"维度@成员"的模式
     */
    private static final Pattern PATTERN = Pattern.compile("[_a-zA-Z][_a-zA-Z0-9]*@[-a-zA-Z0-9_.]+,?\\s*");

    public static Pair<String, String> parseExpression(String expression) {
        String value = expression.trim();
        // The input is already trimmed, so each check starts at the first non-blank character.
        if (!startCheck(value, "value(") && !startCheck(value, "v(") && !startCheck(value, "V(")) {
            return stringParse(value);
        }

        return valueParse(value);
    }

    /**
     * Compares the start of data with startString and returns false if data runs out first.
     */
    private static boolean startCheck(String data, String startString) {
        int i = 0;
        for (char c : startString.toCharArray()) {
            if (i >= data.length()) {
                return false;
            }
            if (data.charAt(i) <= ' ') {
                i++;
                continue;
            }

            if (c != data.charAt(i)) {
                return false;
            }

            i++;
        }

        return true;
    }

    /**
     * 处理非value函数的表达式，以第一个"="为分界点。<br>
     *
     * @param expression 表达式,如：d1@aaa1=d12@aaaaaaaaaa1320+ d14@aaaaaabbbbbb1110 <br>
     * @return 左面/右面
     */
    private static Pair<String, String> stringParse(String expression) {
        // Limit 2 keeps later equals signs in the right side, so "a@b==c" yields right side "=c".
        String[] leftAndRight = expression.split("=", 2);
        if (leftAndRight.length < 2) {
            throw new WrappedException(
                new RuntimeException(
                    String.format(
                        ResManager.loadKDString("表达式(%s)缺少等号", "LambdaParser_4", "fi-bcm-computing", new Object[0]),
                        expression)));
        }

        String left = leftAndRight[0].trim();
        String right = leftAndRight[1].trim();
        if (StringUtils.isEmpty(left) || StringUtils.isEmpty(right)) {
            throw new WrappedException(
                new RuntimeException(
                    String.format(ResManager.loadKDString("表达式(%s)等号两边的表达式不能为空", "LambdaParser_5", "fi-bcm-computing",
                        new Object[0]), expression)));
        }

        // The left side is valid only if the concatenated PATTERN matches rebuild it exactly, e.g.
        // "d1@x, d2@y"; any other character makes the strings differ.
        Matcher matcher = PATTERN.matcher(left);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            sb.append(matcher.group());
        }
        if (!left.equals(sb.toString())) {
            throw new WrappedException(
                new RuntimeException(String
                    .format(
                        ResManager.loadKDString("表达式(%s)等号的左边字符应符合要求：【维度编码@维度成员】",
                            "LambdaParser_1", "fi-bcm-computing", new Object[0]),
                        expression)));
        }
        // Only the right side is wrapped; the left side is returned as validated.
        right = wrapFunction(right);

        return Pair.of(left.trim(), right.trim());
    }

    /**
     * 返回把维度组合包上值函数后的脚本.<br>
     * Bcm16@40a97f32442c151d305b94e6e44d5d+1 ==>v("Bcm16@40a97f32442c151d305b94e6e44d5d")+1
     * 
     * @param right 表达式
     * @return 包上值函数后的表达式
     */
    private static String wrapFunction(String right) {
        Matcher matcherEnd1 = DIMENSION_COMPOSITION_END_1.matcher(right);
        Matcher matcherEnd2 = DIMENSION_COMPOSITION_END_2.matcher(right);
        Matcher matcherStart = DIMENSION_COMPOSITION_START.matcher(right);
        // Longest-first ordering puts longer compositions before shorter ones they contain, e.g. "a@b1"
        // before "a@b", so a shorter one cannot replace inside a longer one.
        Set<String> dimensionComposition = new TreeSet<>(
            Comparator.comparing(String::length).reversed().thenComparing(Comparator.naturalOrder()));
        StringBuilder dimensionString = new StringBuilder();
        int cursor = 0;
        // The end-of-text pass resumes from the cursor left by the operator pass, so earlier start
        // tokens are not collected twice.
        cursor = findDimensionComposition(matcherEnd1, matcherStart, dimensionComposition, dimensionString, cursor);
        findDimensionComposition(matcherEnd2, matcherStart, dimensionComposition, dimensionString, cursor);

        // Uses numbered placeholders first so that the v("...") text inserted for one composition
        // is never matched again by a shorter composition's replace.
        int index = 0;
        for (String d : dimensionComposition) {
            right = right.replace(d, String.format("{{index_%s}}", index++));
        }
        index = 0;
        for (String d : dimensionComposition) {
            right = right.replace(String.format("{{index_%s}}", index++), String.format("v(\"%s\")", d));
        }
        return right;
    }

    /**
     * For each end token, gathers every start token between the cursor and that end token and
     * joins them into one composition. Example: in "a@x+b@y" the operator pass yields "a@x" and
     * moves the cursor to 3, and the end pass yields "b@y", giving v("a@x")+v("b@y").
     */
    private static int findDimensionComposition(Matcher matcherEnd, Matcher matcherStart,
        Set<String> dimensionComposition, StringBuilder dimensionString, int cursor) {
        while (matcherEnd.find()) {
            dimensionString.setLength(0);
            String group = matcherEnd.group();
            matcherStart.region(cursor, matcherEnd.start());
            cursor = matcherEnd.end();
            while (matcherStart.find()) {
                dimensionString.append(matcherStart.group());
            }
            dimensionString.append(group);
            // Adding to a set means a composition repeated in the formula is recorded once, and
            // String.replace later rewrites all its occurrences.
            dimensionComposition.add(dimensionString.toString());
        }
        return cursor;
    }

    private static Pair<String, String> valueParse(String expression) {
        int i = 0;
        StringBuilder builder = new StringBuilder();
        Stack<Character> stack = new Stack<>();
        // Skips to the first '(' and pushes it, leaving i on the character after it.
        for (; i < expression.length(); i++) {
            char temp = expression.charAt(i);
            if (temp == '(') {
                stack.push(expression.charAt(i));
                i++;
                break;
            }
        }

        // -1 尚未遇到闭合的单引号；0 单引号已闭合一次；1 及以上 出现多对单引号；
        // 2 遇到右括号时栈顶既不是左括号也不是单引号；
        // 3 括号内、单引号外出现非空的可打印字符；
        // 4 括号闭合后、等号前出现非空的可打印字符。
        int errorFlg = -1;
        // Scanning stops at the first '=' once the parentheses have closed, or as soon as an error
        // code above 0 is set.
        for (; i < expression.length() && errorFlg <= 0; i++) {
            char temp = expression.charAt(i);
            if (stack.empty()) {
                if (temp == '=') {
                    break;
                }

                // Whitespace after the closing parenthesis is allowed, but any other visible
                // character before '=' is an error.
                if (temp >= '!' && temp <= '~') {
                    errorFlg = 4;
                    break;
                }
            }

            if (temp == '\'') {
                // 闭合
                if (stack.lastElement().charValue() == expression.charAt(i)) {
                    stack.pop();
                    // The first closing quote raises the flag from -1 to 0; a second quoted pair
                    // makes it 1, which ends the loop and fails.
                    errorFlg++;
                } else {
                    stack.push(expression.charAt(i));
                }
            } else if (temp == ')') {
                if (stack.lastElement().charValue() == '(') {
                    stack.pop();
                } else if (stack.lastElement().charValue() != '\'') {
                    errorFlg = 2;
                    break;
                }
            } else if (temp >= '!' && temp <= '~' && stack.lastElement().charValue() != '\'') {
                errorFlg = 3;
                break;
            }
            builder.append(expression.charAt(i));
        }

        // Example: "v('a@x,b@y') = 1+2" collects "'a@x,b@y') ", which the trims below reduce to
        // "a@x,b@y".
        String left = builder.toString();

        left = left.trim();
        if (left.endsWith(")")) {
            left = left.substring(0, left.length() - 1).trim();
        }

        if (left.startsWith("'")) {
            left = left.substring(1);
        }

        if (left.endsWith("'")) {
            left = left.substring(0, left.length() - 1);
        }

        // 左边格式合法且等号后还有内容
        if (errorFlg <= 0 && i < expression.length() - 1) {
            // Unlike the plain form, the right side is returned without wrapping dimension tokens.
            String right = expression.substring(i + 1);
            return Pair.of(left, right.trim());
        }

        throw new WrappedException(new RuntimeException(String.format(ResManager.loadKDString(
            "解析表达式(%s)失败，表达式等号左边应符合：value('a,b,...,c')或者 v('a,b,...,c')且a、b、c均不能含有单引号(')",
            "LambdaParser_2", "fi-bcm-computing", new Object[0]), expression)));
    }
}
