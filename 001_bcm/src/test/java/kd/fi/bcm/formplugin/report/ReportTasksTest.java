/*
 * Tests the report list's background jobs, filter plans and drill links, run by JavaScript entry
 * points that load() registers in the shell. Unlike the other tests here one shell is kept for the
 * whole class, so the scripts' variables stay, and run() clears the shared buffer so each call
 * returns only its own output. set() writes one cube value through the shell and cell() reads one
 * back through an OLAP query on year FY2024, period M_M01 and scenario Actual. The database and
 * export list are shared by all tests, so the export tests count rows before acting.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The report list's jobs (K1) as the example reports-tasks.txt runs them on the model RT: the
 * background conversion, rules-only run and merge by report through the job form, the background
 * export of several reports, the filter plans, and the formula drill links.
 */
class ReportTasksTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * Static so the script variables set by load() outlive it and stay for every test.
	 */
	private static Shell shell;
	private static ByteArrayOutputStream out;

	@BeforeAll
	static void load() throws Exception {
		out = new ByteArrayOutputStream();
		shell = new Shell(new PrintStream(out, true, "UTF-8"));
		// Loads the model and its data, then the four scripts the tests call as $dispatch, $plans,
		// $link and $export.
		run("sql " + EXAMPLES + "reports-tasks/model.sql", "sql " + EXAMPLES + "reports-tasks/data.sql",
				"js " + EXAMPLES + "reports-tasks/dispatch.js dispatch", "js " + EXAMPLES + "reports-tasks/plans.js plans",
				"js " + EXAMPLES + "reports-tasks/link.js link", "js " + EXAMPLES + "reports-tasks/export.js export");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		// Clears the output left by earlier calls; the shell itself keeps its state.
		out.reset();
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Filters all seven dimensions to one cell. Returns null when the cube has no row, otherwise
	 * the first row's amount, read through its string form into a BigDecimal.
	 */
	private static BigDecimal cell(String org, String account, String currency, String process) {
		SQLBuilder sql = new SQLBuilder("RT");
		sql.addFilter("Entity", org);
		sql.addFilter("Account", account);
		sql.addFilter("Currency", currency);
		sql.addFilter("Process", process);
		sql.addFilter("Year", "FY2024");
		sql.addFilter("Period", "M_M01");
		sql.addFilter("Scenario", "Actual");
		MDResultSet rs = OlapServiceHelper.queryData(sql);
		return rs.getCount() == 0 ? null : new BigDecimal(rs.getRows().get(0).get(SQLBuilder.MONEY).toString());
	}

	/**
	 * Builds one "cube RT set" line of Dimension:member pairs and "=value", and returns the shell
	 * output.
	 */
	private static String set(String org, String account, String currency, String process, int value) throws Exception {
		return run("cube RT set Entity:" + org + ",Account:" + account + ",Year:FY2024,Period:M_M01,Scenario:Actual,Currency:"
				+ currency + ",Process:" + process + "=" + value);
	}

	@Test
	void convertThenRulesOnlyThenMergeByReport() throws Exception {
		set("E02", "A101", "USD", "IRpt", 100);
		set("E01", "A101", "CNY", "IRpt", 300);
		// Job "2" converts E02 into its parent's currency; the 100 USD set above is expected as
		// 710 CNY.
		String converted = run("call $dispatch.apply \"E02\" \"2\"");
		assertTrue(converted.contains("ReportConvertTask") && converted.contains("success=true"), converted);
		// compareTo ignores scale, so 710 and 710.00 both pass.
		assertEquals(0, new BigDecimal("710").compareTo(cell("E02", "A101", "CNY", "IRpt")));

		// the rules of IRpt and RAdj run on the data in the parent's currency, each in its process
		String rules = run("call $dispatch.apply \"E02\" \"3\"");
		assertTrue(rules.contains("success=true"), rules);
		// The rules write A102 and RAdj only in CNY; the USD cell of A102 must stay empty.
		assertEquals(0, new BigDecimal("71").compareTo(cell("E02", "A102", "CNY", "IRpt")));
		assertEquals(0, new BigDecimal("50").compareTo(cell("E02", "A101", "CNY", "RAdj")));
		assertEquals(null, cell("E02", "A102", "USD", "IRpt"));

		// Job "1" merges by report at G01: the expected 1010 is E01's 300 CNY plus E02's converted
		// 710.
		String merged = run("call $dispatch.apply \"G01\" \"1\"");
		assertTrue(merged.contains("ReportMergeTask") && merged.contains("success=true"), merged);
		assertEquals(0, new BigDecimal("1010").compareTo(cell("G01", "A101", "CNY", "IRpt")));
	}

	@Test
	void mergeByReportNeedsAGroupAndConversionReportsTheServiceError() throws Exception {
		// E01 has no child orgs, so the merge by report fails with its message and success=false.
		String leaf = run("call $dispatch.apply \"E01\" \"1\"");
		assertTrue(leaf.contains("组织E01没有下级组织，不能按报表合并汇总。") && leaf.contains("success=false"), leaf);
		// G01 is at the top: it has no parent currency to be converted into
		String top = run("call $dispatch.apply \"G01\" \"2\"");
		assertTrue(top.contains("顶层组织没有需要折算的上级币别。") && top.contains("success=false"), top);
	}

	@Test
	void reportsAreExportedPerTemplateAndTheirLinksKept() throws Exception {
		// Rows of the export list are counted first because they are shared with other tests.
		int before = QueryServiceHelper.query("bcm_exporturllist", "id", new QFilter[0]).size();
		// Two template ids, comma-joined, exported as Excel: one file per template, each listing
		// the orgs E01 and E02.
		String excel = run("call $export.apply \"3000000201,3000000203\" \"excel\"");
		assertTrue(excel.contains("\"fileList\":\"BS.xls,NT.xls\"") && excel.contains("\"noEffOrgs\":\"99\""), excel);
		assertTrue(excel.contains("\"fileNm2OrgMap\":{\"BS.xls\":\"E01,E02\",\"NT.xls\":\"E01,E02\"}"), excel);
		// The ini export zips the template's workbook with one ini file per org.
		String ini = run("call $export.apply \"3000000201\" \"ini\"");
		assertTrue(ini.contains("\"zip\":[\"BS.xls\",\"BS_E01.ini\",\"BS_E02.ini\"]"), ini);
		assertTrue(ini.contains("[BS]\\norg=E01\\n"), ini);
		DynamicObjectCollection links = QueryServiceHelper.query("bcm_exporturllist", "filename,type,log", new QFilter[0], "id");
		// Three new link rows are expected from the two exports; read in id order, the new rows
		// follow the older ones.
		assertEquals(before + 3, links.size());
		// The file name is the template number, an underscore, four digits and four underscore-led
		// pairs of digits, then ".xls".
		assertTrue(links.get(before).getString("filename").matches("BS_\\d{4}(_\\d{2}){4}\\.xls"), links.get(before).getString("filename"));
		// The third new row is the ini zip, named from model, year and period, with type "1".
		assertEquals("RT_FY2024_M_M01.zip", links.get(before + 2).getString("filename"));
		assertEquals("1", links.get(before + 2).getString("type"));
	}

	@Test
	void aTemplateWithoutSettingsIsReportedAndAPrintKeepsNoLinks() throws Exception {
		// Template PL has no dimension settings, so nothing is exported and the reason is
		// returned.
		String refused = run("call $export.apply \"3000000202\" \"excel\"");
		assertTrue(refused.contains("\"message\":\"模板PL没有维度设置，不能导出。\"") && refused.contains("\"files\":0"), refused);
		int before = QueryServiceHelper.query("bcm_exporturllist", "id", new QFilter[0]).size();
		// Builds the print service directly and passes it to the task serialized under "service";
		// the link count afterwards must not change.
		NewReportMultiPrintService print = new NewReportMultiPrintService(81000, 81462, 81402, 81452, Arrays.asList(3000000203L),
				Arrays.asList(81203L));
		Map<String, Object> params = new HashMap<>();
		params.put("service", ObjectSerialUtil.toByteSerialized(print));
		ReportMultiExportTask task = new ReportMultiExportTask();
		task.execute(RequestContext.get(), params);
		assertEquals("NT.xls", task.getCustomData().get(0).get("fileList"));
		assertEquals(before, QueryServiceHelper.query("bcm_exporturllist", "id", new QFilter[0]).size());
	}

	@Test
	void anExportOfATemplateNoLongerThereFailsWithItsReason() throws Exception {
		String gone = run("call $export.apply \"3000000299\" \"excel\"");
		// A missing template id fails with its own message and no files.
		assertTrue(gone.contains("\"message\":\"模板3000000299不存在。\"") && gone.contains("\"files\":0"), gone);
	}

	@Test
	void filterPlansNarrowTemplatesByCatalogs() throws Exception {
		// Each plan id gives the templates and orgs it leaves; a null plan reports filtered false
		// with empty lists.
		assertTrue(run("call $plans.apply 3000000301").contains("{\"filtered\":true,\"templates\":[\"BS\"],\"orgs\":[81203,81204]}"));
		assertTrue(run("call $plans.apply 3000000302").contains("{\"filtered\":true,\"templates\":[\"NT\"],\"orgs\":[]}"));
		assertTrue(run("call $plans.apply 3000000303").contains("{\"filtered\":true,\"templates\":[],\"orgs\":[81204]}"));
		assertTrue(run("call $plans.apply null").contains("{\"filtered\":false,\"templates\":[],\"orgs\":[]}"));
	}

	@Test
	void drillLinksAskTheFormulasServiceForItsPages() throws Exception {
		// The escaped quotes reach the script as one formula string,
		// acct("1001","QM")+acct("2001","JF"), which gives one balance page per acct call.
		String pages = run("call $link.apply \"ACCT\" \"acct(\\\"1001\\\",\\\"QM\\\")+acct(\\\"2001\\\",\\\"JF\\\")\"");
		assertTrue(pages.contains("formId=gl_rpt_accountbalance") && pages.contains("kind=QM, account=1001")
				&& pages.contains("kind=JF, account=2001"), pages);
		// the quarter goes as its months 1 to 3 (the member mapping of Q_Q1)
		assertTrue(pages.contains("scopePeriod=[1,3]") && pages.contains("fy=2024"), pages);
		// An acct call with an empty account is refused with ":no account".
		String refused = run("call $link.apply \"acct\" \"acct(\\\"\\\",\\\"QM\\\")\"");
		assertTrue(refused.contains(":no account"), refused);
		// A Pn formula opens the link query list with a cell value of 0.00.
		String none = run("call $link.apply \"Pn\" \"Pn(startYear,startPeriod,currentYear,currentPeriod)\"");
		assertTrue(none.contains("formId=bcm_rptlinkquerylist") && none.contains("cellValue=0.00"), none);
	}
}
