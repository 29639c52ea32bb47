/*
 * Runs the rule-script built-ins for cells, flow, cache and log on model BM01 through a single
 * Shell. That Shell and its output buffer are shared by all tests. loadModel loads SQL, seeds E01
 * and E02 cells under a fixed context, and defines the engine and the contexts e01, e02 and
 * e02adj. run clears the buffer before each batch of lines, so callers get only their own output.
 * execute reduces that output to the value or error line. calls filters the service calls recorded
 * by DispatchServiceHelper, so tests can check what was handed to the conversion and consolidation
 * services.
 */
package kd.fi.bcm.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.shell.Shell;

/**
 * The rule script built-ins of cells, flow, cache and log (jobs A3, A4, A8), run from scripts on the
 * model BM01 as examples/builtins-flow.txt does, in the contexts of E01 and E02 (FY2021 M_M01, IRpt)
 * and of E01 in the adjustment process ADJ.
 */
class ScriptBuiltinsFlowTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * Fixes every dimension but Entity and Account, so each seeding line names only those two.
	 */
	private static final String CTX = "Year:FY2021,Period:M_M01,Scenario:Actual,Currency:CNY,Process:IRpt,InternalCompany:ICNone,Extends:Extends";

	/**
	 * Static and shared, so objects defined in loadModel and cells written by one test stay
	 * visible to later tests.
	 */
	private static Shell shell;
	private static ByteArrayOutputStream out;

	@BeforeAll
	static void loadModel() throws Exception {
		out = new ByteArrayOutputStream();
		shell = new Shell(new PrintStream(out, true, "UTF-8"));
		run("sql " + EXAMPLES + "builtins/model.sql", "sql " + EXAMPLES + "builtins/data.sql",
				"sql " + EXAMPLES + "builtins-flow/data.sql", "sql " + EXAMPLES + "builtins-flow/rules.sql",
				"cube BM01 set Entity:E01,Account:A101," + CTX + "=1000",
				"cube BM01 set Entity:E01,Account:A102," + CTX + "=200",
				"cube BM01 set Entity:E01,Account:A200," + CTX + "=700",
				"cube BM01 set Entity:E02,Account:A101," + CTX + "=800",
				"cube BM01 set Entity:E02,Account:A102," + CTX + "=40",
				"cube BM01 set Entity:E02,Account:A601," + CTX + "=7",
				"cube BM01 set Entity:E02,Account:A604," + CTX + "=9",
				"js " + EXAMPLES + "builtins/outline.js outline", "js " + EXAMPLES + "builtins/engine.js engine",
				"js " + EXAMPLES + "builtins-flow/context.js e01", "js " + EXAMPLES + "builtins/e02.js flowOrg",
				"js " + EXAMPLES + "builtins-flow/context.js e02", "js " + EXAMPLES + "builtins-flow/adj.js flowProcess",
				"js " + EXAMPLES + "builtins-flow/context.js e02adj");
	}

	/**
	 * Synchronized because all callers share one shell and one buffer. The reset drops earlier
	 * output, which keeps checks from matching another call's lines.
	 */
	private static synchronized String run(String... lines) throws UnsupportedEncodingException {
		out.reset();
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** The script's value ("= ..." of the shell) or error line ("! ...") in the context (e01, e02, e02adj). */
	private static String execute(String context, String script) throws UnsupportedEncodingException {
		// Escaping double quotes lets snippets carry formulas like "v('A@A300')=..." inside the
		// quoted argument.
		String text = run("call $engine.execute \"" + script.replace("\"", "\\\"") + "\" $" + context);
		// The first value or error line wins; without one the whole text is returned, so contains
		// checks still see it.
		for (String line : text.split("\n")) {
			if (line.startsWith("= ") || line.startsWith("! ")) {
				return line;
			}
		}
		return text;
	}

	/**
	 * Recorded calls accumulate across tests unless a test calls clearCalls first.
	 */
	private static List<DispatchServiceHelper.Call> calls(String service) {
		return DispatchServiceHelper.getCalls().stream().filter(c -> service.equals(c.getServiceName()))
				.collect(Collectors.toList());
	}

	// ---------------------------------------------------------------- A3 cells

	@Test
	void cellsAreReadSavedAndComputedOverAScope() throws Exception {
		// the job as the example runs it: save, v by member text and by scope, runs
		assertEquals("= 12.5 12.5 none", execute("e01", "save(scope('Account[A603]'), 12.5); v('A@A603') + ' ' + v(scope('Account[A603]')) + ' ' + v('A@A500', 'none')"));
		// 1000 from A101 minus 700 from A200 gives 300.
		assertEquals("= 300", execute("e01", "runs(scope('Account[A300]'), \"v('A@A300')=v('A@A101')-v('A@A200')\"); v('A@A300')"));
		// a scope naming a dimension the context fixes is refused
		assertTrue(execute("e01", "v(scope('Account[A101]', 'InternalCompany[ICNone]'))").contains("FixScope已指定维度（InternalCompany）"));
	}

	@Test
	void runsSerialAndBatchesWorkOutTheFormulasInOrder() throws Exception {
		// each formula of runsSerial reads what the one before it wrote
		assertEquals("= 840 210", execute("e02", "runsSerial(scope('Account[A300,A400]'), \"v('A@A300')=v('A@A101')+v('A@A102')\", \"v('A@A400')=v('A@A300')*0.25\"); v('A@A300') + ' ' + v('A@A400')"));
		// a batch reaches the cube at endBatch
		assertEquals("= null -> 630", execute("e02", "beginBatch(); runs(scope('Account[A500]'), \"v('A@A500')=v('A@A300')-v('A@A400')\"); var b = v('A@A500'); endBatch(); b + ' -> ' + v('A@A500')"));
		// A nested beginBatch and an endBatch without a batch are both refused.
		assertTrue(execute("e02", "beginBatch(); beginBatch()").contains("repead set beginBatch command"));
		assertTrue(execute("e02", "endBatch()").contains("not set beginBatch command"));
	}

	@Test
	void aCellSetIsIteratedEditedAndSaved() throws Exception {
		run("cube BM01 set Entity:E01,Account:A605," + CTX + "=30", "cube BM01 set Entity:E01,Account:A606," + CTX + "=10");
		// 'ASC' lists A606=10 before A605=30. A605 is doubled to 60, and add puts 5 onto A606's
		// 10, giving 15.
		String value = execute("e01", "var cs = getCellSet(scope('Account[A605,A606]'), false, 'ASC'); var seen = []; "
				+ "cs.forEach(function (c) { seen.push(c.Account + '=' + c.value); if (c.Account == 'A605') cs.set(c.value * 2, c) }); "
				+ "cs.add(5, 'Account@A606'); cs.save(); seen.join(',') + ' -> ' + v('A@A605') + ',' + v('A@A606')");
		assertEquals("= A606=10,A605=30 -> 60,15", value);
		// zeroToNull: a zero clears the cell
		assertEquals("= null", execute("e01", "var cs = getCellSet(scope('Account[A605,A606]')); cs.setZeroToNull(true); cs.set(0, 'Account@A606'); cs.save(); v('A@A606')"));
		// Lower-case 'asc' is refused, so the order argument is case-sensitive.
		assertTrue(execute("e01", "getCellSet(scope('Account[A605,A606]'), false, 'asc')").contains("无效的排序参数[asc]"));
	}

	@Test
	void aggSumsAHierarchyOfAccountsAndOfOrgs() throws Exception {
		run("cube BM01 set Entity:E01,Account:A601," + CTX + "=3", "cube BM01 set Entity:E01,Account:A602," + CTX + "=4");
		// E01's A601 3 and A602 4 roll up to 7, and E02 also gives 7. G01 then sums the two orgs'
		// A600: 7 + 7 = 14.
		assertEquals("= 7 7 14", execute("e01", "agg(scope('Entity[E01,E02]'), 'Account@A600'); agg(scope('Account[A600]'), Entity.G01); "
				+ "v('A@A600') + ' ' + v('A@A600,E@E02') + ' ' + v('A@A600,E@G01')"));
	}

	@Test
	void copyTakesTheCellsOfAnotherCombination() throws Exception {
		// Takes E02's A604 value of 9 into E01.
		assertEquals("= 9", execute("e01", "copy('E@E02', scope('Account[A604]')); v('A@A604')"));
		// the "dim.member" form of a source
		run("cube BM01 set Entity:E02,Account:A604," + CTX + "=11");
		assertEquals("= 11", execute("e01", "copy('Entity.E02', scope('Account[A604]')); v('A@A604')"));
	}

	@Test
	void copyRefusesASourceThatIsTheContextOrMissingOrAScopeOfTheContext() throws Exception {
		// Refusals in turn: the context itself as source, no source, a source with no Entity, and
		// an org that does not match the scope's process.
		assertTrue(execute("e01", "copy('E@E01', scope('Account[A601]'))").contains("与当前上下文维度组合重复"));
		assertTrue(execute("e01", "copy(null, scope('Account[A601]'))").contains("未指定来源维度组合"));
		assertTrue(execute("e01", "copy('A@A601', scope('Account[A601]'))").contains("来源上下文维度组合格式不对"));
		assertTrue(execute("e01", "copy('E@E02', scope('Process[IRpt]'))").contains("组织和过程不匹配"));
	}

	// ---------------------------------------------------------------- A4 flow

	@Test
	void importScriptLibLoadsALibraryOfTheModel() throws Exception {
		// LIB21 supplies ratio, and ratio(1, 4) gives 0.25.
		assertEquals("= 0.25", execute("e01", "importScriptLib('LIB21'); ratio(1, 4)"));
		assertTrue(execute("e01", "importScriptLib('LIB99')").contains("未找到要公共库规则[[LIB99]]的内容"));
	}

	@Test
	void runRuleRunsAnEnabledRuleOfTheModelInTheScope() throws Exception {
		// A102 starts at 200 from loadModel; R21 doubles it to 400, and R24 and R99 leave it
		// there.
		String value = run("js " + EXAMPLES + "builtins-flow/builtin.js builtin", "js " + EXAMPLES + "builtins-flow/runrule.js");
		// R21 doubles A102; the disabled R24 and an unknown rule change nothing
		assertTrue(value.contains("= A102 200; R21 -> 400; R24 -> 400; R99 -> 400"), value);
	}

	@Test
	void translateConvertsTheOrgsDataOutsideTheReportProcesses() throws Exception {
		// Clears the recorded calls so the counts below see only this test's conversions.
		DispatchServiceHelper.clearCalls();
		// in IRpt nothing is converted
		execute("e02", "translate('E02', 'USD')");
		assertTrue(calls("ConvertService").isEmpty());
		assertEquals("= none", execute("e02", "v('A@A101,C@USD', 'none')"));
		// Run from e02adj, the conversion happens: 800 * 0.14 = 112.00 lands in E02's USD cell.
		execute("e02adj", "translate('E02', 'USD')");
		// the conversion service wrote E02's data in USD (rate 0.14)
		assertEquals("= 112.00", execute("e02", "v('A@A101,C@USD')"));
		List<DispatchServiceHelper.Call> calls = calls("ConvertService");
		assertEquals(1, calls.size());
		// The first argument's text is JSON holding the target currency, the org and the source
		// currency with their ids.
		String param = calls.get(0).getArgs().get(0).toString();
		assertTrue(param.contains("\"cvtCurrency\":{\"id\":19911,\"number\":\"USD\"}"), param);
		assertTrue(param.contains("\"Entity\":{\"number\":\"E02\",\"id\":19204}") && param.contains("\"Currency\":{\"number\":\"CNY\",\"id\":19472}"), param);
		assertTrue(param.contains("\"needMonitorDataStatus\":true"), param);
	}

	@Test
	void translateRefusesAnUnknownOrgOrCurrency() throws Exception {
		// An unknown org, an unknown target currency and an empty org are each refused.
		assertTrue(execute("e02adj", "translate('E99', 'USD')").contains("维度Entity,无效的E99维度成员编码"));
		assertTrue(execute("e02adj", "translate('E02', 'EUR')").contains("无效的目标折算币编码EUR"));
		assertTrue(execute("e02adj", "translate('', 'USD')").contains("不能为空"));
	}

	@Test
	void runConvertAndRunConsolidateHandTheScopeToTheServices() throws Exception {
		DispatchServiceHelper.clearCalls();
		// Same source and target currency: no conversion call is made.
		execute("e01", "runConvert(scope('Entity[E01]', 'Year[FY2021]', 'Period[M_M01]', 'Scenario[Actual]', 'Account[A101,A102]'), 'CNY', 'CNY')");
		assertTrue(calls("ConvertService").isEmpty());
		// CNY to USD writes 1000 * 0.14 = 140.00 for E01.
		execute("e01", "runConvert(scope('Entity[E01]', 'Year[FY2021]', 'Period[M_M01]', 'Scenario[Actual]', 'Account[A101,A102]'), 'CNY', 'USD')");
		assertEquals("= 140.00", execute("e01", "v('A@A101,C@USD')"));
		String param = calls("ConvertService").get(0).getArgs().get(0).toString();
		assertTrue(param.contains("\"Entity\":{\"number\":\"E01\",\"id\":19203}") && param.contains("\"Currency\":{\"number\":\"CNY\",\"id\":19472}"), param);
		// The Account list is checked member by member, since the order of A101 and A102 is not
		// fixed.
		assertTrue(param.contains("\"scope\":{\"Account\":[\"A10") && param.contains("\"A101\"") && param.contains("\"A102\""), param);
		// The consolidation goes to CslService under app bcm_calcnode; the Account of the scope is
		// not passed on, but the options are.
		execute("e01", "runConsolidate(scope('Entity[G01]', 'Year[FY2021]', 'Period[M_M01]', 'Scenario[Actual]', 'Account[A101]'), {calcAll: true, check: false})");
		DispatchServiceHelper.Call csl = calls("CslService").get(0);
		assertEquals("bcm_calcnode", csl.getAppId());
		param = csl.getArgs().get(0).toString();
		assertTrue(param.contains("\"Entity\":{\"id\":19202,\"number\":\"G01\"}") && !param.contains("Account"), param);
		assertTrue(param.contains("\"calcAll\":true,\"check\":false"), param);
	}

	// ---------------------------------------------------------------- A8 cache, log, factors

	@Test
	void theRuleCacheKeepsValuesAndLoadsOncePerRun() throws Exception {
		// A key never set reads as null.
		assertEquals("= 6.5 null", execute("e01", "setCache('t.rate', 6.5); getFromCache('t.rate') + ' ' + getFromCache('t.none')"));
		// The loader runs once: n ends at 1 though loadOrCache is called twice.
		assertEquals("= 3 3 1", execute("e01", "var n = 0; var f = function () { n++; return 3 }; loadOrCache('t.k', f) + ' ' + loadOrCache('t.k', f) + ' ' + n"));
	}

	@Test
	void theLogOfARunKeepsLogLinesAndReportsSlowRulesInDebugMode() throws Exception {
		String text = run("js " + EXAMPLES + "builtins-flow/logrun.js");
		assertTrue(text.contains("errors: {}"), text);
		// R22 kept its debug line, the log leaves it out; an array is logged by its values
		assertTrue(text.matches("(?s).*R22 wrote: \\[LOG: A101 of E01: [0-9.]+, DEBUG: seen only while debugging, LOG: .*"), text);
		assertTrue(text.contains("--------------------------------R22 记录收入|E01 FY2021 M_M01------------------------\nA101 of E01: "), text);
		assertFalse(text.substring(text.indexOf("-----")).contains("seen only while debugging"), text);
		// The array comes out on its own line as its bracketed values.
		assertTrue(text.matches("(?s).*\n\\[[0-9.]+, [0-9.]+\\]\n.*"), text);
		// R23 took more than a second: its time in the title and, in debug mode, the profile of the calls
		assertTrue(text.matches("(?s).*--------------------------------cost:1[0-9]{3}ms----R23 慢规则\\|E01 FY2021 M_M01-+\nread many cells\nprofile analysis.*"), text);
		// The debug profile lists the calls made, including evalOld with its count.
		assertTrue(text.contains("ScriptBuiltin.evalOld[times:"), text);
		// collected with the caller's line, handed over once and removed
		assertTrue(text.contains("\nE01 done\nagain: [], collected: []"), text);
	}

	@Test
	void aFactorListJoinsFactorsIntoAFormula() throws Exception {
		// Each factor is joined with '+'; for E02: 800 + 40 + 7 = 847. Account.A102 is written as
		// 'Account@A102'.
		assertEquals("= 3 v('A@A101')+v('Account@A102')+v('A@A601') -> 847",
				execute("e02", "var f = createScriptFactorList(); f.add('A@A101'); f.add(Account.A102); f.addAll(['A@A601']); "
						+ "runs(scope('Account[A606]'), \"v('A@A606')=\" + f); f.size + ' ' + f + ' -> ' + v('A@A606')"));
		// A single factor has nothing to join with '-'; the extra Year member goes into the
		// factor's own text.
		assertEquals("= v('A@A601,Year@FY2021')", execute("e02", "var f = createScriptFactorList(); f.add('A@A601', Year.FY2021); f.toString('-')"));
		// A number is not a valid factor and is refused.
		assertTrue(execute("e02", "createScriptFactorList().add(1)").contains("is not supported"));
	}
}
