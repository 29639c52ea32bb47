/*
 * Drives the business-rule and configured-rule save operations through a shell against tables
 * loaded from example SQL scripts, then reads the saved rows back with QueryServiceHelper to check
 * what each save wrote or refused. The scripts run once before all tests, so every test shares the
 * data and rows saved by one test stay visible to the others, which is why each test uses its own
 * rule numbers. Each run call builds a fresh Shell, captures its output as UTF-8 text and returns
 * it, and assertions search that text for result lines or messages. RULE and CONFIG hold the
 * common fields of a new save, so each test only appends its number, name and entries.
 */
package kd.fi.bcm.opplugin.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The saves of business rules (B4) and of visually configured rules (B5) as the shell runs them
 * on the example's model RM01, and the checks they rest on.
 */
class BizRuleSaveTest {

	/**
	 * Resolved against the working directory the tests run from; every SQL script and the run.js
	 * file are found through it.
	 */
	private static final String EXAMPLES = "../examples/";
	/**
	 * Ends in a space so the caller's fields can be appended directly; model 9000 and catalog 9701
	 * must match rows in the loaded scripts.
	 */
	private static final String RULE = "op bcm_bizruleentity save new model=9000 catalog=9701 processcatalog=9701 priority=1 executetype=1 ";
	private static final String CONFIG = "op bcm_bizruleentityconfig save new model=9000 catalog=9701 processcatalog=9701 priority=1 executetype=1 ";

	/**
	 * Runs once for the whole class, so all tests see the same loaded model and each other's
	 * saves.
	 */
	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "rules/model.sql", "sql " + EXAMPLES + "rules/merge.sql", "sql " + EXAMPLES + "bizrules/data.sql");
	}

	/**
	 * Executes the lines in order on one Shell, so a later line sees what an earlier one saved or
	 * set, and returns everything the shell printed; the PrintStream autoflushes, so nothing is
	 * still buffered when the bytes are read.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Also serves the configured-rule tests, whose saves are read from the same bcm_bizruleentity
	 * rows; queryOne gives null when no row has the number, which the refusal tests rely on.
	 */
	private static DynamicObject rule(String number) {
		return QueryServiceHelper.queryOne("bcm_bizruleentity", "id,name,executeseq,modifier.id,debug,runstatus",
				new QFilter[]{new QFilter("number", "=", number)});
	}

	@Test
	void ruleSaveTrimsTheNameAndPlacesANewRuleLastInItsCatalog() throws Exception {
		// The quoted name has a space at each end, which the save must strip.
		String out = run(RULE + "number=T01 name=\" 新规则 \"");
		assertTrue(out.contains("result: success=true"), out);
		DynamicObject rule = rule("T01");
		assertEquals("新规则", rule.getString("name"));
		// Counts every rule in process catalog 9701 after the save and subtracts one for T01
		// itself; with two earlier rules the count is 3, before is 2, and T01 must have executeseq
		// 3.
		long before = QueryServiceHelper.query("bcm_bizruleentity", "id",
				new QFilter[]{new QFilter("processcatalog", "=", 9701L)}).size() - 1;
		assertEquals(before + 1, rule.getInt("executeseq"));
		assertEquals(1L, rule.getLong("modifier.id"));
	}

	@Test
	void ruleSaveRefusesDuplicatesAndMissingOrMalformedFields() throws Exception {
		// BR01 and the name in the next line are expected to exist in the loaded data; number
		// only, name only and both duplicated each get their own message.
		assertTrue(run(RULE + "number=BR01 name=别名").contains("保存失败，编码重复。"));
		assertTrue(run(RULE + "number=T02 name=收入合计").contains("保存失败，名称重复。"));
		assertTrue(run(RULE + "number=BR01 name=收入合计").contains("保存失败，编码和名称重复。"));
		assertTrue(run(RULE + "number=a..b name=点点").contains("业务规则编码不可包含"));
		assertTrue(run(RULE + "number=T03 name=").contains("名称不能为空。"));
		// Built without the RULE prefix, so no priority is given and the empty-priority check is
		// reached.
		assertTrue(run("op bcm_bizruleentity save new model=9000 processcatalog=9701 number=T04 name=无优先级 executetype=1")
				.contains("执行优先级不能为空。"));
		// The refused empty-name save must leave no T03 row behind.
		assertEquals(null, rule("T03"));
	}

	@Test
	void configSaveBuildsTheScriptOfTheLiveLogicEntries() throws Exception {
		// Entry 2 is flagged isdelete, so its script must be left out of the built script while
		// entry 1's is kept.
		String out = run(CONFIG + "number=C01 name=配置一 alloprocessid=9482 alloprocessname=IRpt "
				+ "entryentity[1].logic_js=\"save('A@A1', 1)\" entryentity[2].isdelete=1 entryentity[2].logic_js=\"log('gone')\"");
		assertTrue(out.contains("result: success=true"), out);
		// The save stores the built script in the debug field.
		String script = rule("C01").getString("debug");
		// Besides the entry's code, the script carries a header naming the rule number.
		assertTrue(script.contains("配置规则编码 C01") && script.contains("save('A@A1', 1)"), script);
		assertFalse(script.contains("gone"), script);
		// With two live entries the built script is expected to open with beginBatch and close
		// with endBatch.
		run(CONFIG + "number=C02 name=配置二 alloprocessid=9482 alloprocessname=IRpt "
				+ "entryentity[1].logic_js=\"log(1)\" entryentity[2].logic_js=\"log(2)\"");
		String batch = rule("C02").getString("debug");
		// trim drops trailing whitespace before the closing call is checked.
		assertTrue(batch.startsWith("beginBatch();") && batch.trim().endsWith("endBatch();"), batch);
	}

	@Test
	void configSaveRefusesABadScriptAndAMissingProcess() throws Exception {
		// The entry script lacks its closing parenthesis, so the refusal carries the script-error
		// text and the parser's message.
		String out = run(CONFIG + "number=C03 name=配置三 alloprocessid=9482 alloprocessname=IRpt entryentity[1].logic_js=\"log(1\"");
		assertTrue(out.contains("业务规则错误:第") && out.contains("missing )"), out);
		// No alloprocessid is given, so the save asks for an allocation process.
		assertTrue(run(CONFIG + "number=C04 name=配置四 entryentity[1].logic_js=\"log(1)\"").contains("请选择分配过程"));
		// With iscommon=true the same missing process is accepted.
		assertTrue(run(CONFIG + "number=C05 name=配置五 iscommon=true entryentity[1].logic_js=\"log(1)\"").contains("success=true"));
		assertEquals(null, rule("C03"));
	}

	@Test
	void aCommittedRuleWhoseScriptChangesIsMarkedModified() throws Exception {
		// C06 is saved without runstatus, then edited by id to runstatus 1 so it counts as
		// committed.
		run(CONFIG + "number=C06 name=配置六 alloprocessid=9482 alloprocessname=IRpt entryentity[1].logic_js=\"log(1)\"");
		long id = rule("C06").getLong("id");
		run("op bcm_bizruleentityconfig save " + id + " runstatus=1");
		assertEquals(1, rule("C06").getInt("runstatus"));
		// Changing the script of a committed rule must move runstatus from 1 to 2.
		assertTrue(run("op bcm_bizruleentityconfig save " + id + " entryentity[1].logic_js=\"log(2)\"").contains("success=true"));
		assertEquals(2, rule("C06").getInt("runstatus"));
	}

	@Test
	void savedConfiguredRuleRunsOnTheCube() throws Exception {
		// The escaped quotes nest the formula A100 = A101 + A102 inside the quoted entry value;
		// the two cube lines then give A101 1000 and A102 200 on the same cell coordinates.
		run(CONFIG + "number=CR01 name=配置规则 alloprocessid=9482 alloprocessname=IRpt "
				+ "entryentity[1].logic_js=\"runs(\\\"v('A@A100')=v('A@A101')+v('A@A102')\\\")\"",
				"cube RM01 set Entity:E01,Account:A101,Year:FY2021,Period:M_M01,Scenario:Actual,Currency:CNY,Process:IRpt=1000",
				"cube RM01 set Entity:E01,Account:A102,Year:FY2021,Period:M_M01,Scenario:Actual,Currency:CNY,Process:IRpt=200");
		// run.js is run with the argument params, then $params is passed to the script executor;
		// the final cube line prints the cells so the result can be found in the output.
		String out = run("js " + EXAMPLES + "bizrules/run.js params",
				"call kd.fi.bcm.computing.util.RuleExecuteServiceHelper.excuteScript4ReportParams RM01 $params \"CM\" true", "cube RM01");
		// 1000 + 200 gives the expected 1200 in A100 for the same entity, year, period, scenario,
		// currency and process.
		assertTrue(out.contains("Account:A100,Currency:CNY,Entity:E01,Period:M_M01,Process:IRpt,Scenario:Actual,Year:FY2021 | FMONEY=1200"), out);
	}
}
