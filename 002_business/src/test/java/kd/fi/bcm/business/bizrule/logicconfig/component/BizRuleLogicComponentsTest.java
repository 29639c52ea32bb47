/*
 * Tests how the pieces of a calculation logic become JavaScript. Condition rows become a boolean
 * expression over ctx, and scope rows become a scope(...) call over members of the model loaded
 * before all tests. BizRuleFunctionRuns wraps both around a v() formula, with a header comment and
 * optional log lines. The helpers build each component from plain rows, so every test checks
 * either the generated text or the exact refusal message.
 */
package kd.fi.bcm.business.bizrule.logicconfig.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionRuns;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionV;

/**
 * The parts of a calculation logic's script (B3): its conditions on the run's context, its scope
 * (members of the model RM01 with their ranges) and the whole logic.
 */
class BizRuleLogicComponentsTest {

	/**
	 * Model id given to every scope component; the member lookups in the scope tests resolve
	 * against the model that loadModel inserts.
	 */
	private static final long MODEL = 9000L;

	@BeforeAll
	static void loadModel() throws Exception {
		// Runs the example SQL through a shell whose output is discarded; this must happen before
		// any scope is built, because members such as A100 are looked up in the database.
		new Shell(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")).execute("sql ../examples/rules/model.sql");
	}

	/**
	 * The members come last as varargs, so a call with no members gives an empty member list
	 * rather than null.
	 */
	private static BizRuleIfCondition cond(String left, String dim, String op, String right, String logic, String... members) {
		return new BizRuleIfCondition(left, dim, op, Arrays.asList(members), right, logic);
	}

	private static String conditions(BizRuleIfCondition... rows) {
		return new BizRuleComponentIfCondition(Arrays.asList(rows)).generateJsScript();
	}

	private static String scope(BizRuleScope... rows) {
		return new BizRuleComponentScope(Arrays.asList(rows), MODEL).generateJsScript();
	}

	@Test
	void conditionsJoinWithTheirLinksAndBrackets() {
		assertEquals("", conditions());
		// Worked example: row 1 opens a bracket and links to row 2 with or, and row 2 closes it. =
		// becomes indexOf(...) >= 0 and != becomes < 0. The null link of row 2 still yields &&
		// before row 3, and the empty link of the last row adds nothing.
		assertEquals("([\"E01\",\"E02\"].indexOf(String(ctx.Entity.number)) >= 0 || [\"M_M12\"].indexOf(String(ctx.Period.number)) < 0)"
				+ " && [\"CNY\"].indexOf(String(ctx.Currency.number)) >= 0",
				conditions(cond("(", "Entity", "=", "", "or", "E01", "E02"), cond("", "Period", "!=", ")", null, "M_M12"),
						cond("", "Currency", "=", "", "", "CNY")));
	}

	@Test
	void badConditionsAreRefused() {
		// Row numbers in the messages count from 1. Brackets are checked for order as well as
		// count, since a close before its open is refused too.
		assertEquals("第2行条件的维度和成员不能为空。", assertThrows(KDBizException.class,
				() -> conditions(cond("", "Entity", "=", "", "and", "E01"), cond("", "Period", "=", "", "and"))).getMessage());
		assertEquals("条件的括号不匹配。", assertThrows(KDBizException.class,
				() -> conditions(cond("(", "Entity", "=", "", "and", "E01"))).getMessage());
		assertEquals("条件的括号不匹配。", assertThrows(KDBizException.class,
				() -> conditions(cond("", "Entity", "=", ")", "and", "E01"), cond("(", "Period", "=", "", "and", "M_M01"))).getMessage());
		assertEquals("第1行条件的运算符>无效。", assertThrows(KDBizException.class,
				() -> conditions(cond("", "Entity", ">", "", "and", "E01"))).getMessage());
	}

	@Test
	void scopeMembersTakeTheFunctionsOfTheirRanges() {
		assertEquals("", scope());
		// The range code picks the member function: 10 the member alone, 20 children(), 90 base(),
		// 50 hierarchy() and 40 descendant(). The rows keep their given order.
		assertEquals("scope(Account[\"A100\"], Account[\"A100\"].children(), Account[\"Account\"].base(), Account[\"A100\"].hierarchy(), "
				+ "Account[\"Account\"].descendant())",
				scope(new BizRuleScope("Account", "A100", 10), new BizRuleScope("Account", "A100", 20), new BizRuleScope("Account", "Account", 90),
						new BizRuleScope("Account", "A100", 50), new BizRuleScope("Account", "Account", 40)));
	}

	@Test
	void badScopesAreRefused() {
		assertEquals("维度[Account]中不存在该成员编码[A999]",
				assertThrows(KDBizException.class, () -> scope(new BizRuleScope("Account", "A999", 10))).getMessage());
		assertEquals("成员[A100]的范围110不能用于计算范围。",
				assertThrows(KDBizException.class, () -> scope(new BizRuleScope("Account", "A100", 110))).getMessage());
		assertEquals("计算范围不能包含执行维度[Period]，其成员由执行时的上下文确定。",
				assertThrows(KDBizException.class, () -> scope(new BizRuleScope("Period", "M_M01", 10))).getMessage());
	}

	@Test
	void logicScriptRunsTheFormulasInItsScopeUnderItsConditions() {
		String n = System.lineSeparator();
		BizRuleFunctionV v = new BizRuleFunctionV("v(\"A@A300\")=v(\"A@A100\")", "v('A@A300')=v('A@A100')");
		BizRuleComponent none = new BizRuleComponentIfCondition(Collections.emptyList());
		// A blank title, no condition rows and a null scope leave only the header and a bare
		// runs(...) call, with no log lines and no if block.
		assertEquals("/**" + n + " * 逻辑编码 L1" + n + " * 逻辑名称 利润" + n + " */" + n + "runs(\"v('A@A300')=v('A@A100')\");" + n,
				new BizRuleFunctionRuns(" ", "利润", "L1", none, new BizRuleComponentScope(null, MODEL), v).generateJsScript());
		String script = new BizRuleFunctionRuns("利润", "利润*/", "L2", new BizRuleComponentIfCondition(
				Collections.singletonList(cond("", "Entity", "=", "", "", "E01"))),
				new BizRuleComponentScope(Collections.singletonList(new BizRuleScope("Account", "A100", 20)), MODEL), v).generateJsScript();
		assertEquals("/**" + n + " * 逻辑编码 L2" + n + " * 逻辑名称 利润* /" + n + " * 日志输出 利润" + n + " */" + n
				+ "log(\"利润  开始执行\");" + n + "if ([\"E01\"].indexOf(String(ctx.Entity.number)) >= 0) {" + n
				+ "    runs(scope(Account[\"A100\"].children()), \"v('A@A300')=v('A@A100')\");" + n + "}" + n
				+ "log(\"利润  执行完成\");" + n, script);
	}
}
