/*
 * Runs the rule example through the shell and checks the business guards that rules reach by name.
 * loadModel loads the model, merge and rule SQL, writes six cells of E01 and E02 on one context,
 * and runs scripts whose trailing names are later used as $params, $engine, $jan and $feb. The
 * tests call the rule helper or $engine.execute in new shells and read amounts back from cube RM01
 * through cell().
 */
package kd.fi.bcm.business.olap.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.olap.engine.Cube;
import kd.bos.shell.Shell;

/**
 * The business checks the rule engine calls by name, as the rule example (examples/rules.txt)
 * runs them: the rule guard of a run with a full context (period control), the orgs that are
 * consolidated into a parent in a period (org versions, cancelled merges).
 */
class RuleGuardsTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * Shared by every cell write and by cell(), which splits it into dimension and member pairs.
	 */
	private static final String CTX = "Year:FY2021,Period:M_M01,Scenario:Actual,Currency:CNY,Process:IRpt";
	/**
	 * Rule batch of model RM01 with the params from params.js, "CM" and true.
	 */
	private static final String RUN = "call kd.fi.bcm.computing.util.RuleExecuteServiceHelper.excuteScript4ReportParams RM01 $params \"CM\" true";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "rules/model.sql", "sql " + EXAMPLES + "rules/merge.sql", "sql " + EXAMPLES + "rules/rules.sql",
				"cube RM01 set Entity:E01,Account:A101," + CTX + "=1000", "cube RM01 set Entity:E01,Account:A102," + CTX + "=200",
				"cube RM01 set Entity:E01,Account:A200," + CTX + "=700", "cube RM01 set Entity:E02,Account:A101," + CTX + "=800",
				"cube RM01 set Entity:E02,Account:A102," + CTX + "=33.33", "cube RM01 set Entity:E02,Account:A200," + CTX + "=500",
				"js " + EXAMPLES + "rules/params.js params", "js " + EXAMPLES + "rules/outline.js outline",
				"js " + EXAMPLES + "rules/engine.js engine", "js " + EXAMPLES + "rules/context.js jan");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Builds the full key from Entity, Account and the CTX pairs, then scans all cube cells.
	 * TreeMap equality compares entries only, so key order does not matter. Returns FMONEY as
	 * text, or null when no cell matches.
	 */
	private static String cell(String entity, String account) {
		SortedMap<String, String> key = new TreeMap<>();
		key.put("Entity", entity);
		key.put("Account", account);
		for (String part : CTX.split(",")) {
			key.put(part.split(":")[0], part.split(":")[1]);
		}
		for (Map.Entry<SortedMap<String, String>, Map<String, Object>> c : Cube.of("RM01").cells()) {
			if (c.getKey().equals(key)) {
				return c.getValue().get("FMONEY").toString();
			}
		}
		return null;
	}

	@Test
	void ruleBatchWithAFullContextRunsThroughTheGuard() throws Exception {
		String out = run(RUN);
		// 1200 matches E01's A101 1000 plus A102 200.
		assertEquals("1200", cell("E01", "A100"));
		// R03: the tax rounded to the scenario's decimals of the context's currency (1), R04: net profit
		assertEquals("83.3", cell("E02", "A400"));
		assertEquals("250.03", cell("E02", "A500"));
		assertTrue(out.contains("= {9605:"), out);
	}

	@Test
	void periodControlStopsRulesOfOrgsWhoseDataPeriodIsNotOpen() throws Exception {
		// CM012 is set to 1 for model 9000 to turn period control on. The finally block sets it
		// back to 0, so other tests run without it.
		run("call kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.setParam 9000 CM012 1");
		try {
			DB.runScript("insert into t_bcm_periodsetting (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fdatastatus)"
					+ " values (9801, 9000, 9462, 9403, 9452, 9203, '1')");
			String out = run(RUN);
			// E01's data period is open; E02's has no setting: its calculations are refused (its saves are not checked)
			assertTrue(out.contains("9601:\"业务规则编码[R01],Param:Entity:E02"), out);
			assertTrue(out.contains("组织[E02]在[FY2021]年[M_M01]期[Actual]情景下的本位币流程已经提交或归档，亦或期间未开启,不能执行业务规则."), out);
			assertEquals("1200", cell("E01", "A100"));
		} finally {
			run("call kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.setParam 9000 CM012 0");
		}
	}

	@Test
	void consolidatedOrgsLeaveOutCancelledMergesAndDisposedOrgs() throws Exception {
		// Sorts and joins member numbers so the check does not depend on the order children are
		// returned.
		String nums = "function nums(a) { var s = []; for (var i = 0; i < a.length; i++) s.push(a[i].number); return s.sort().join(',') } ";
		// In January, G01's valid children and base are E01 and E03, and E02 is not a valid child.
		String jan = run("call $engine.execute \"" + nums + "nums(Entity.G01.validChildren()) + '|' + nums(Entity.G01.validBase()) + '|' + Entity.isValidChild('E02', 'G01')\" $jan");
		assertTrue(jan.contains("= E01,E03|E01,E03|false"), jan);
		// After february.js and a February context, E02 is a valid child again and E03 is no
		// longer valid base.
		String feb = run("js " + EXAMPLES + "rules/february.js period", "js " + EXAMPLES + "rules/context.js feb",
				"call $engine.execute \"" + nums + "nums(Entity.G01.validChildren()) + '|' + Entity.isValidBase('E03', 'G01')\" $feb");
		assertTrue(feb.contains("= E01,E02|false"), feb);
		// The cancelled-merge data for January's model, scenario, year and period ids includes
		// E02.
		assertTrue(run("call kd.fi.bcm.business.mergecontrol.MergeControlHelper.getCancelMergeDataByModel 9000 9462 9403 9452")
				.contains("E02"));
	}
}
