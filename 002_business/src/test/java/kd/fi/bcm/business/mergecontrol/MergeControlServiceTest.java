/*
 * Runs merge control end to end on model MC01, with tests sharing database and cube state and
 * running in @Order order. load() loads the example SQL, writes seven source cells and runs mc.js.
 * Each later test builds on what the earlier ones left: consolidation, calculate and convert,
 * check-up, template status, flow, versioning, blocking, then rule and convert services. Checks
 * mostly search the UTF-8 text captured from shell commands and example scripts. Some call
 * MergeControlService or MergeControlHelper directly with a FixedItem from fixed().
 */
package kd.fi.bcm.business.mergecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.db.DB;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.log.OpItemEnum;

/**
 * The merge control on the example's model MC01 (H1-H3): Entity > G01 (CNY) > E01 (CNY), E02
 * (USD), E04 (HKD, merge cancelled), G02 (CNY) > E03 (USD). The jobs run in the example's order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MergeControlServiceTest {

	/**
	 * Example paths are relative to the working directory the tests run from.
	 */
	private static final String EXAMPLES = "../examples/";
	/**
	 * Tail of a cube dump line after the Entity key, in the key order these strings expect. A full
	 * match is "Account:..,Currency:..,Entity:.." + CELL + amount.
	 */
	private static final String CELL = ",Period:M_M01,Process:IRpt,Scenario:Actual,Year:FY2021 | FMONEY=";

	@BeforeAll
	static void load() throws Exception {
		List<String> lines = new ArrayList<>();
		lines.add("sql " + EXAMPLES + "dimension/model.sql");
		lines.add("sql " + EXAMPLES + "mergecontrol/csl.sql");
		// Each row is entity, account, currency, amount. E04's HKD amount is written even though
		// its merge is cancelled.
		String[][] cells = { { "E01", "A101", "CNY", "1000" }, { "E01", "A102", "CNY", "600" }, { "E02", "A101", "USD", "100" },
				{ "E02", "A102", "USD", "40" }, { "E03", "A101", "USD", "50" }, { "E03", "A102", "USD", "20" },
				{ "E04", "A101", "HKD", "80" } };
		// Every cell goes to FY2021, M_M01, Actual and IRpt, the same coordinates CELL expects.
		for (String[] c : cells) {
			lines.add("cube MC01 set Entity:" + c[0] + ",Account:" + c[1] + ",Year:FY2021,Period:M_M01,Scenario:Actual,Currency:"
					+ c[2] + ",Process:IRpt=" + c[3]);
		}
		// The script comes last, so it runs after the dimension SQL, the control SQL and every
		// cell line.
		lines.add("js " + EXAMPLES + "mergecontrol/csl/mc.js mc");
		run(lines.toArray(new String[0]));
	}

	/**
	 * All lines go through one Shell in order, and the output of all of them comes back as a
	 * single string.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static String js(String name) throws UnsupportedEncodingException {
		return run("js " + EXAMPLES + "mergecontrol/csl/" + name + ".js");
	}

	/**
	 * The ids of MC01, Actual, FY2021 and M_M01 are fixed and must match the example SQL. The one
	 * org is both the FixedItem's org and its whole org list.
	 */
	private static FixedItem fixed(long orgId, String number) {
		List<SimpleItem> orgs = new ArrayList<>();
		orgs.add(SimpleItem.newOne(orgId, number));
		FixedItem f = FixedItem.newOne(SimpleItem.newOne(95000L, "MC01"), SimpleItem.newOne(95462L, "Actual"),
				SimpleItem.newOne(95402L, "FY2021"), SimpleItem.newOne(95452L, "M_M01"), orgs.get(0));
		f.setOrgList(orgs);
		return f;
	}

	@Test
	@Order(1)
	void oneKeyConsolidationCalculatesConvertsAndSumsTheTree() throws Exception {
		// merge.js's task line expects status 2 over four leaves and two groups.
		String out = js("merge");
		assertTrue(out.contains("task 1 G01: status 2 leaves 4 groups 2"), out);
		String cube = run("cube MC01");
		// E01's A200 of 400 matches A101 1000 minus A102 600. E02's 100 USD shows as 700.00 CNY, a
		// rate of 7. G02's 210.00 is E03's (50 - 20) * 7.
		assertTrue(cube.contains("Account:A200,Currency:CNY,Entity:E01" + CELL + "400"), cube);
		assertTrue(cube.contains("Account:A101,Currency:CNY,Entity:E02" + CELL + "700.00"), cube);
		assertTrue(cube.contains("Account:A200,Currency:CNY,Entity:G02" + CELL + "210.00"), cube);
		// E04's merge is cancelled: G01 = E01 + E02 + G02 only
		assertTrue(cube.contains("Account:A101,Currency:CNY,Entity:G01" + CELL + "2050.00"), cube);
		assertFalse(cube.contains("Currency:CNY,Entity:E04"), cube);
		String list = js("list");
		assertTrue(list.contains("E02: calc C convert C flow"), list);
		assertFalse(list.contains("E04:"), list);
	}

	@Test
	@Order(2)
	void calculateConvertAndContribution() throws Exception {
		// Raising E02's A101 from 100 to 120 gives the calculation and conversion new numbers to
		// check.
		run("cube MC01 set Entity:E02,Account:A101,Year:FY2021,Period:M_M01,Scenario:Actual,Currency:USD,Process:IRpt=120");
		String out = js("calc");
		assertTrue(out.contains("task 2 E02: status 2"), out);
		// E04 runs as its own task and ends with status 3, with E04's failure message.
		assertTrue(out.contains("task 3 E04: status 3 leaves 1 groups 0 failed: E04: 未找到HKD到CNY的汇率。"), out);
		String cube = run("cube MC01");
		// E02: 120 - 40 = 80 USD of A200. A101 is 120 * 7 = 840.00 CNY, and the contribution row
		// under process CC is 80 * 7 = 560.00.
		assertTrue(cube.contains("Account:A200,Currency:USD,Entity:E02" + CELL + "80"), cube);
		assertTrue(cube.contains("Account:A101,Currency:CNY,Entity:E02" + CELL + "840.00"), cube);
		assertTrue(cube.contains("Account:A200,Currency:CNY,Entity:E02,Period:M_M01,Process:CC,Scenario:Actual,Year:FY2021 | FMONEY=560.00"), cube);
		// Since E04's conversion failed, no contribution row exists for it.
		assertFalse(cube.contains("Entity:E04,Period:M_M01,Process:CC"), cube);
	}

	@Test
	@Order(3)
	void checkUpResultsAndConfirmation() throws Exception {
		String out = js("checkup");
		// The check-up fails for E01 under G01 on F02, so E01's EC result is U while E02's both
		// pass.
		assertTrue(out.contains("E01 CNY under G01 F02: not passed"), out);
		assertTrue(out.contains("E01 result: EC U, PC C"), out);
		assertTrue(out.contains("E02 result: EC C, PC C"), out);
		String confirm = js("confirm");
		// Confirming an org whose check-up is already confirmed comes back as an error with that
		// message.
		assertTrue(confirm.contains("confirm again: error\n  所选组织对账状态已经为已确认。"), confirm);
		assertTrue(run("js " + EXAMPLES + "mergecontrol/csl/statuses.js").contains("E02 USD: flow 0 pcflow 0 calc C convert C check B"));
	}

	@Test
	@Order(4)
	void templateCheckStatusKeptAndSynchronized() throws Exception {
		String out = js("tmpstatus");
		assertTrue(out.contains("after the check runs:\nE01 T01 EIRpt CNY DefaultScheme: checked 2 result 2\n"
				+ "E02 T01 EIRpt USD DefaultScheme: checked 1 result 1"), out);
		assertTrue(out.contains("after E01's reports pass:\nE01 T01 EIRpt CNY DefaultScheme: checked 1 result 1"), out);
	}

	@Test
	@Order(5)
	void flowStagesAndApprovals() throws Exception {
		// The first G01 submit reports that its child E01 is not submitted; the second reports G01
		// as submitted. The later lines show a calculation and a send-back refused by flow state.
		String out = js("flow");
		assertTrue(out.contains("submit G01: success\n  组织G01的下级组织E01未提交。"), out);
		assertTrue(out.contains("submit G01 again: success\n  组织G01已提交。"), out);
		assertTrue(out.contains("不可执行”计算“操作。"), out);
		assertTrue(out.contains("组织E01的上级组织已提交，不能打回。"), out);
		String statuses = js("statuses");
		assertTrue(statuses.contains("E01 CNY: flow C") && statuses.contains("G01 CNY: flow B"), statuses);
		// a submitted flow ("C") is shown as submitted, and skipped by a confirmation of the check-up
		assertTrue(js("list").contains("E01: calc C convert C flow 已提交"));
		// Maps org id to a pair of number and name. The message lists the skipped org by these two
		// values.
		Map<Long, Pair<String, String>> orgs = new HashMap<>();
		orgs.put(95203L, Pair.onePair("E01", "上海公司"));
		orgs.put(95207L, Pair.onePair("E04", "香港公司"));
		// Although the fixed item names only E04, E01 from the map is reported as skipped because
		// its default-currency flow is submitted.
		String confirm = MergeControlService.getInstance().updateCheckStatus(fixed(95207L, "E04"), orgs, true, false).getMessageText();
		assertTrue(confirm.contains("以下组织默认币别已提交跳过处理。\nE01 上海公司"), confirm);
		String perms = js("approval");
		// Approval depends on the org and the sort position: E01 may act at 5 but not at 10, while
		// E02 may at 10.
		assertTrue(perms.contains("E01 at sort 5: true\nE01 at sort 10: false\nE02 at sort 10: true"), perms);
		assertTrue(perms.contains("E01 may approve S01: true\nE01 may approve S98: false"), perms);
	}

	@Test
	@Order(6)
	void dataVersionsTakenWithTheirDataAndCancelled() throws Exception {
		String out = js("version");
		assertTrue(out.contains("version E01 again: success\n  没有需要处理的组织。"), out);
		assertTrue(out.contains("version E01 in Actual: success\n  只有版本场景可以进行数据版本化。"), out);
		// the flag is written to the record's "versioned" field, which the statuses read
		assertTrue(out.contains("E01 CNY: flow 0 pcflow 0 calc A convert A check  archive  versioned true"), out);
		assertTrue(out.contains("E02 USD: flow 0 pcflow 0 calc A convert A check  archive  versioned false"), out);
		String cube = run("cube MC01");
		assertTrue(cube.contains("Account:A200,Currency:CNY,Entity:E01,Period:M_M01,Process:IRpt,Scenario:V1,Year:FY2021 | FMONEY=400"), cube);
		// The versioned flag is true for scenario id 95463 and false for Actual (95462) with the
		// same model, year, period and E01 ids.
		assertTrue(MergeControlHelper.isVersionedOrg(95000L, 95463L, 95402L, 95452L, 95203L));
		assertFalse(MergeControlHelper.isVersionedOrg(95000L, 95462L, 95402L, 95452L, 95203L));
	}

	@Test
	@Order(7)
	void runningRunOverAParentBlocksAndSubmittedOrgIsNotConsolidated() {
		// A progress row with status '1' for org 95202, on the same model, scenario, year and
		// period as fixed(), makes checkMerge on E04 report G01 as running.
		DB.execute(null, "insert into t_bcm_mergeprogressentity (fid, fissueid, fscenarioid, fyearid, fperiodid, forgid, ffstatus) "
				+ "values (95991, 95000, 95462, 95402, 95452, 95202, '1')");
		assertTrue(MergeControlService.getInstance().checkMerge(fixed(95207L, "E04"), OpItemEnum.EXEC_CALCULATE)
				.getMessageText().contains("组织G01正在执行合并任务"));
		// a submitted org's message comes first: the running check is not asked then
		assertFalse(MergeControlService.getInstance().checkMerge(fixed(95206L, "E03"), OpItemEnum.EXEC_CALCULATE)
				.getMessageText().contains("正在执行"));
		// Setting the row to '2' ends the running state. execAllMerge then returns null for E03
		// because of its submission, not because of the run.
		DB.execute(null, "update t_bcm_mergeprogressentity set ffstatus = '2' where fid = 95991");
		// E03 was submitted with G01's orgs: a one-key consolidation of it is not started
		assertNull(MergeControlService.getInstance().execAllMerge(fixed(95206L, "E03")));
	}

	@Test
	@Order(8)
	void ruleConsolidationAndConversionThroughTheServices() {
		// G02 for FY2021 M_M01 Actual, with calcAll true.
		String param = "{\"model\":{\"id\":95000,\"number\":\"MC01\"},\"dimensions\":{\"Entity\":{\"id\":95205,\"number\":\"G02\"},"
				+ "\"Year\":{\"id\":95402,\"number\":\"FY2021\"},\"Period\":{\"id\":95452,\"number\":\"M_M01\"},"
				+ "\"Scenario\":{\"id\":95462,\"number\":\"Actual\"}},\"calcAll\":true}";
		// G02's flow status is set to 'B' in the table before the rule calculation reads it.
		DB.execute(null, "update t_bcm_mcstatus set fflowstatus = 'B' where fentityid = 95205");
		// The calc node service answers with a Long, and G02's stored calculate status is then a
		// success.
		Object progress = DispatchServiceHelper.invokeBizService("fi", "bcm_calcnode", "CslService", "cslCalculateFormBizrule", param);
		assertTrue(progress instanceof Long);
		McStatus g02 = MergeStatusHelper.getMcStatus(95000L, 95462L, 95402L, 95452L, 95205L);
		assertTrue(g02.getCalculate().isSuccess());
		// Converts E03's USD data to CNY with needMonitorDataStatus true, so E03's status rows are
		// consulted.
		String convert = "{\"model\":{\"id\":95000,\"number\":\"MC01\"},\"cvtCurrency\":{\"id\":95472,\"number\":\"CNY\"},\"fixScope\":{"
				+ "\"Entity\":{\"number\":\"E03\",\"id\":95206},\"Scenario\":{\"number\":\"Actual\",\"id\":95462},"
				+ "\"Year\":{\"number\":\"FY2021\",\"id\":95402},\"Period\":{\"number\":\"M_M01\",\"id\":95452},"
				+ "\"Currency\":{\"number\":\"USD\",\"id\":95473}},\"scope\":{},\"needMonitorDataStatus\":true}";
		// With archive status 'D' on E03, the convert service returns a one-message error list;
		// String.valueOf prints it in brackets.
		DB.execute(null, "update t_bcm_mcstatus set farchivestatus = 'D' where fentityid = 95206");
		Object errors = DispatchServiceHelper.invokeBizService("fi", "bcm", "ConvertService", "convert", convert);
		assertEquals("[组织E03的数据已归档或已提交，不能折算。]", String.valueOf(errors));
	}
}
