package kd.fi.bcm.business.bizrule.logicconfig.function;

import com.alibaba.fastjson.JSON;

import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;

/**
 * The script of one calculation logic of a visually configured business rule: a comment naming the
 * logic, its formulas worked out with runs() over its scope, only when the run's context meets its
 * conditions, and its log text written to the rule's log when it starts and when it is done. For
 * example
 * <pre>
 * /**
 *  * 逻辑编码 L1
 *  * 逻辑名称 收入合计
 *  * 日志输出 收入
 *  *&#47;
 * log("收入  开始执行");
 * if (["E01"].indexOf(String(ctx.Entity.number)) &gt;= 0) {
 *     runs(scope(Account["A100"]), "v('A@A100')=v('A@A101')+v('A@A102')");
 * }
 * log("收入  执行完成");
 * </pre>
 */
public class BizRuleFunctionRuns implements BizRuleComponent {

	private final String logicLog;
	private final String logicName;
	private final String logicNumber;
	private final BizRuleComponent conditions;
	private final BizRuleComponent scope;
	private final BizRuleFunction function;

	public BizRuleFunctionRuns(String logicLog, String logicName, String logicNumber, BizRuleComponent conditions,
			BizRuleComponent scope, BizRuleFunction function) {
		this.logicLog = logicLog;
		this.logicName = logicName;
		this.logicNumber = logicNumber;
		this.conditions = conditions;
		this.scope = scope;
		this.function = function;
	}

	/** The logic's script; a bad formula, condition or scope is refused with the fault's message. */
	@Override
	public String generateJsScript() {
		String lineSp = System.lineSeparator();
		// The formulas come first, so a bad formula is refused before the scope or the conditions
		// are checked.
		String formulas = function.generateFunctionScript();
		// Without a scope, runs() gets only the formulas.
		String scopeScript = scope == null ? "" : scope.generateJsScript();
		boolean conditional = BizRuleUtil.hasConditions(conditions);
		// A blank log text writes neither the comment's log line nor the two log() calls.
		boolean logged = logicLog != null && !logicLog.trim().isEmpty();
		StringBuilder sb = new StringBuilder();
		sb.append("/**").append(lineSp)
				.append(" * ").append(BizRuleUtil.getDesc1()).append(' ').append(comment(logicNumber)).append(lineSp)
				.append(" * ").append(BizRuleUtil.getDesc2()).append(' ').append(comment(logicName)).append(lineSp);
		if (logged) {
			sb.append(" * ").append(BizRuleUtil.getDesc3()).append(' ').append(comment(logicLog)).append(lineSp);
		}
		sb.append(" */").append(lineSp);
		if (logged) {
			// Written as a JSON string, so quotes or line breaks in the log text stay inside the
			// script's string literal.
			sb.append("log(").append(JSON.toJSONString(logicLog.trim() + BizRuleUtil.getDesc4())).append(");").append(lineSp);
		}
		// The runs() line is indented only inside the if block.
		String indent = conditional ? "    " : "";
		if (conditional) {
			sb.append("if (").append(conditions.generateJsScript()).append(") {").append(lineSp);
		}
		sb.append(indent).append("runs(");
		if (!scopeScript.isEmpty()) {
			sb.append(scopeScript).append(", ");
		}
		sb.append(formulas).append(");").append(lineSp);
		if (conditional) {
			sb.append("}").append(lineSp);
		}
		if (logged) {
			sb.append("log(").append(JSON.toJSONString(logicLog.trim() + BizRuleUtil.getDesc5())).append(");").append(lineSp);
		}
		return sb.toString();
	}

	/** A text for the comment: "*" and "/" together would end it early. */
	private static String comment(String text) {
		return text == null ? "" : text.replace("*/", "* /").replace("\r", " ").replace("\n", " ");
	}
}
