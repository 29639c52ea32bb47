package kd.fi.bcm.business.bizrule.logicconfig.component;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition;

/**
 * The conditions of a calculation logic of a visually configured business rule: the logic runs
 * only when the run's context meets them. {@link #toString()} is the text kept in the logic entry
 * (logic_condition, the rows as JSON); {@link #generateJsScript()} the test of the script, e.g.
 * {@code (["E01","E02"].indexOf(String(ctx.Entity.number)) >= 0) && ["M_M12"].indexOf(String(ctx.Period.number)) < 0}.
 */
public class BizRuleComponentIfCondition implements BizRuleComponent {

	private final List<BizRuleIfCondition> conditions;

	public BizRuleComponentIfCondition(List<BizRuleIfCondition> conditions) {
		// Takes a copy, so later changes to the caller's list do not alter the script. Null
		// becomes no conditions, which gives an empty script.
		this.conditions = conditions == null ? new ArrayList<>() : new ArrayList<>(conditions);
	}

	/**
	 * The test of the conditions, each joined to the next by its link ("or", else "and"); empty when
	 * there are none. A condition without a dimension, without members or with an unknown operator,
	 * and brackets that do not pair, are refused.
	 */
	@Override
	public String generateJsScript() {
		StringBuilder sb = new StringBuilder();
		int open = 0;
		for (int i = 0; i < conditions.size(); i++) {
			BizRuleIfCondition c = conditions.get(i);
			if (isBlank(c.getDimension()) || c.getMembers() == null || c.getMembers().isEmpty()) {
				// Messages number rows from 1.
				throw new KDBizException(String.format(ResManager.loadKDString("第%s行条件的维度和成员不能为空。",
						"BizRuleComponentIfCondition_0", "fi-bcm-business"), i + 1));
			}
			String left = c.getLeftBracket() == null ? "" : c.getLeftBracket().trim();
			String right = c.getRightBracket() == null ? "" : c.getRightBracket().trim();
			open += count(left, '(') - count(right, ')');
			// Left brackets may hold only "(" and right brackets only ")". A running count that
			// drops below zero means a ")" came before its "(". For example, rows "((", "", ")"
			// and ")" count 2, 2, 1, 0.
			if (open < 0 || !left.replace("(", "").isEmpty() || !right.replace(")", "").isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("条件的括号不匹配。", "BizRuleComponentIfCondition_1", "fi-bcm-business"));
			}
			if (i > 0) {
				// The link stored on a row joins it to the next row, so the last row's link is
				// never read.
				String link = conditions.get(i - 1).getLogic();
				sb.append(BizRuleIfCondition.LOGIC_OR.equalsIgnoreCase(link) ? " || " : " && ");
			}
			sb.append(left).append(test(c, i)).append(right);
		}
		// A count above zero here means some "(" was never closed.
		if (open != 0) {
			throw new KDBizException(ResManager.loadKDString("条件的括号不匹配。", "BizRuleComponentIfCondition_1", "fi-bcm-business"));
		}
		return sb.toString();
	}

	private static String test(BizRuleIfCondition c, int row) {
		// The JSON array doubles as a script array literal. The member number is wrapped in
		// String() so it compares as text against these entries.
		String list = JSON.toJSONString(c.getMembers());
		String member = "String(ctx." + c.getDimension().trim() + ".number)";
		if (BizRuleIfCondition.OPERATOR_IN.equals(c.getOperator())) {
			return list + ".indexOf(" + member + ") >= 0";
		}
		if (BizRuleIfCondition.OPERATOR_NOT_IN.equals(c.getOperator())) {
			return list + ".indexOf(" + member + ") < 0";
		}
		throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行条件的运算符%2$s无效。",
				"BizRuleComponentIfCondition_2", "fi-bcm-business"), row + 1, c.getOperator()));
	}

	private static int count(String s, char ch) {
		int n = 0;
		for (char c : s.toCharArray()) {
			if (c == ch) {
				n++;
			}
		}
		return n;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** The conditions as kept in the logic entry: a JSON array of the rows. */
	@Override
	public String toString() {
		return JSON.toJSONString(conditions);
	}
}
