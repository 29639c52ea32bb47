/*
 * Drives the data-collection plan form, the flat-file export task and the integration web API
 * through a fresh shell on each call of run, checking both the printed output and the rows the
 * plugins store. loadModel runs once before any test: it loads the three example SQL scripts and
 * sets four cube cells, so every test reads the same model and values. Tests share that database
 * state. The plans test reopens the form in a second shell and finds the rows the first shell
 * saved. The push test clears the dispatch recorder before it counts calls.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;
import kd.bos.shell.TaskCommands;

/**
 * The data-collection filter plans, the flat-file export task and the report push web API (I4)
 * as the shell runs them on the example's model DI1, with cube cells of E01 and E02.
 */
class DataCollectionPushTest {

	/**
	 * Relative to the working directory the tests run in; every sql script path is built on it.
	 */
	private static final String EXAMPLES = "../examples/";
	/**
	 * Shell line that opens the plan form with its plugin and model 60; the first session and the
	 * reopening both use it, so they see the same model.
	 */
	private static final String PLANS = "open bcm_datascreenplan kd.fi.bcm.formplugin.intergration.DataScreenPlanPlugin "
			+ "KEY_MODEL_ID=60 model={\"id\":60}";

	@BeforeAll
	static void loadModel() {
		// Four cells on DI1 for M_M01 of FY2020: E01/1001/EC 100, E01/1002/CNY 40, E01/1002/USD 7
		// and E02/1001/EC 60. The export test expects three of them back.
		run("sql " + EXAMPLES + "integration/model.sql", "sql " + EXAMPLES + "integration/schemes.sql",
				"sql " + EXAMPLES + "integration/more.sql",
				"cube DI1 set Entity:E01,Account:1001,Currency:EC,ChangeType:EndBalance,Year:FY2020,Period:M_M01=100",
				"cube DI1 set Entity:E01,Account:1002,Currency:CNY,ChangeType:EndBalance,Year:FY2020,Period:M_M01=40",
				"cube DI1 set Entity:E01,Account:1002,Currency:USD,ChangeType:EndBalance,Year:FY2020,Period:M_M01=7",
				"cube DI1 set Entity:E02,Account:1001,Currency:EC,ChangeType:EndBalance,Year:FY2020,Period:M_M01=60");
	}

	/**
	 * Builds a new shell and buffer on every call, so output from an earlier call never reaches
	 * the string returned; only database state carries over.
	 */
	private static String run(String... lines) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true));
		// The task commands are registered only in this class's shells; the export test's task
		// line needs them.
		TaskCommands.register(shell);
		for (String line : lines) {
			shell.execute(line);
		}
		// Decoded as UTF-8 so the Chinese messages compare equal to the expected literals.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	void plansAreKeptPerUserAndModel() {
		// At the first click btn_ok, row 1 has only a name, so the save gets the all-empty error.
		// The template is set afterwards, and the second click saves both rows.
		String out = run(PLANS, "entry set entryentity 0 planname 华东计划", "entry set entryentity 0 entity [6103,6104]",
				"click execstatus", "answer child execstatus [1,3]", "entry set entryentity 1 planname 报表计划",
				"click btn_ok", "show", "entry set entryentity 1 template [7911]", "click btn_ok");
		assertTrue(out.contains("error: 组织、模板分类、模板和执行状态不能全为空。"), out);
		// Execution status [1,3] is shown as its two labels, each followed by a semicolon.
		assertTrue(out.contains("| 华东计划 | 执行中;执行失败; |"), out);
		// Entities and statuses are stored as the same bracketed strings that were entered.
		DynamicObject plan = QueryServiceHelper.queryOne("bcm_datacollectplan", "mulentity,execstatus",
				new QFilter("planname", "=", "华东计划").toArray());
		assertEquals("[6103,6104]", plan.getString("mulentity"));
		assertEquals("[1,3]", plan.getString("execstatus"));
		// A second shell reopens the form; finding both rows there shows they were stored and not
		// only held by the first form.
		String reopened = run(PLANS, "show");
		assertTrue(reopened.contains("entry entryentity (2 rows)"), reopened);
		assertTrue(reopened.contains("| 报表计划 |  | [7911 T01] |"), reopened);
	}

	@Test
	void planNamesMustBeGivenAndNew() {
		// The example data already holds a plan named 系统计划, so saving that name gives the
		// duplicate error; clearing the name then gives the empty-name error.
		String out = run(PLANS, "entry set entryentity 0 planname 系统计划", "entry set entryentity 0 catalog [7901]",
				"click btn_ok", "entry set entryentity 0 planname \"\"", "click btn_ok", "show");
		assertTrue(out.contains("error: 系统计划方案名称重复。"), out);
		assertTrue(out.contains("error: 方案名称不能为空。"), out);
	}

	@Test
	void pickersOfferPermittedOrgsAndCommonTemplates() {
		// Each f7 line prints the picker's rows or filter: orgs 6101 to 6104, catalogs filtered on
		// catalogtype 1, and template 7911 only.
		String out = run(PLANS, "entry set entryentity 0 planname 选项", "f7 entity 0", "f7 catalog 0", "f7 template 0");
		assertTrue(out.contains("bcm_entitymembertree rows: [6101, 6102, 6103, 6104]"), out);
		assertTrue(out.contains("filter: catalogtype = 1"), out);
		assertTrue(out.contains("bcm_templateentity rows: [7911]"), out);
	}

	@Test
	void exportWritesEachOrgsRowsUnderTheHeader() {
		// The filter names EC and DC for FY2020. DCCurrencyMap gives CNY for E01 and nothing for
		// E02, so the expected rows are E01's EC 100 and CNY 40 and E02's EC 60, three in all.
		String out = run("task kd.fi.bcm.formplugin.intergration.EADataPushDownloadFile "
				+ "sql={\"catalog\":\"DI1\",\"selectFields\":[\"Entity\",\"Account\",\"Currency\"],\"filters\":[{\"p1\":\"Year\",\"p2\":[\"FY2020\"]},"
				+ "{\"p1\":\"Currency\",\"p2\":[\"EC\",\"DC\"]}]} selectFieldList=[\"Entity\",\"Account\",\"Currency\",\"FMONEY\"] "
				+ "containTitle=0 table=GL filename=push1 separator=; entityIndex=0 DCCurrencyMap={\"E01\":[\"CNY\"],\"E02\":[]} "
				+ "nodeCurrMap={\"E01\":\"CNY\",\"E02\":\"CNY\"} modelId=60 orgEntityList=[\"E01\",\"E02\"]");
		assertTrue(out.contains("\"totalData\":3"), out);
		// As printed, the header block is the DATA marker and the Year filter, then an empty line
		// before the rows.
		assertTrue(out.contains("|!DATA\n    |#!Year=[FY2020]\n    |\n"), out);
		assertTrue(out.contains("|E01;1001;EC;100\n"), out);
		assertTrue(out.contains("|E01;1002;CNY;40\n"), out);
		assertTrue(out.contains("|E02;1001;EC;60\n"), out);
		// The USD cell is neither EC nor a DC currency of E01, so it must not be written.
		assertFalse(out.contains("USD;7"), out);
	}

	@Test
	void pushHandsTheRowsToTheOtherApplication() {
		// Resets the recorded dispatch calls so the counts below see only this test's calls.
		DispatchServiceHelper.clearCalls();
		String out = run("webapi kd.fi.bcm.formplugin.intergration.IntegrationApiPlugin {\"filter\":{\"companyNumbers\":[\"E01\"],"
				+ "\"currencyNumbers\":[\"EC\"],\"period\":\"1\",\"periodType\":\"MONTHLY\",\"rptItemNumbers\":[\"1001\"],"
				+ "\"scheme\":\"S1\",\"year\":\"2020\",\"rate\":4,\"decimalDigits\":1},\"taskId\":\"T9\",\"solution\":\"SOL\"}");
		assertTrue(out.contains("= {\"success\":true"), out);
		List<DispatchServiceHelper.Call> calls = DispatchServiceHelper.getCalls();
		// One request must lead to exactly one dispatch, made to the schema executor service.
		assertEquals(1, calls.size());
		assertEquals("ISCSchemaExecutorService", calls.get(0).getServiceName());
		// The call's first argument is the JSON payload that is handed on.
		String payload = (String) calls.get(0).getArgs().get(0);
		assertTrue(payload.contains("\"taskId\":\"T9\""), payload);
		assertTrue(payload.contains("\"adapter\":\"IERP2EASCSL\""), payload);
		assertTrue(payload.contains("\"companyNumber\":\"E01\",\"rptItemNumber\":\"1001\",\"dataElementNumber\":\"EndBalance\""), payload);
		// E01/1001/EC holds 100 and the filter's rate is 4; the expected value 25 is 100 divided
		// by 4.
		assertTrue(payload.contains("\"value\":\"25\""), payload);
		// Scheme NONE is not in the example data, so the call reports failure with the
		// scheme-not-found message.
		String failed = run("webapi kd.fi.bcm.formplugin.intergration.IntegrationApiPlugin {\"filter\":{\"scheme\":\"NONE\","
				+ "\"year\":\"2020\",\"period\":\"1\"}}");
		assertTrue(failed.contains("\"success\":false"), failed);
		assertTrue(failed.contains("集成方案NONE不存在。"), failed);
		// Still one call: the failed request dispatched nothing.
		assertEquals(1, DispatchServiceHelper.getCalls().size());
	}
}
