/*
 * Runs the task jobs on the example task record and its user tasks, then checks the saved state.
 * Because each job changes task status, the tests run in a fixed order: the card and trees read
 * the data first, then test 4 finishes user task 9822 and test 5 cancels 9821. status() and
 * finishnum() read one field of a row by id straight from the database. TREE opens the user task
 * tree with model, scenario, year and cycle flag and ends in a space so period and org can be
 * appended.
 */
package kd.fi.bcm.formplugin.taskmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

/**
 * The task jobs (K2) as the shell runs them on the example's task record of Actual FY2021 M_M01
 * (E01's user task done, E02's under way), and the rules they rest on. The jobs change the tasks'
 * state, so they run in order: the card and the trees first, then finishing and cancelling.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UserTaskJobsTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * The arguments are a user task id, an activity id and, as these tests use them, true to
	 * finish or false to cancel.
	 */
	private static final String OP = "call kd.fi.bcm.formplugin.taskmanage.helper.TaskOperateHelper.finish ";
	private static final String TREE = "open bcm_usertasktree kd.fi.bcm.formplugin.taskmanage.UserTaskTreePlugin"
			+ " KEY_MODEL_ID=10 Scenario=6102 Year=1003 isCycletable=false ";

	@BeforeAll
	static void loadTasks() throws Exception {
		// The dimension model first, then the task data that refers to it.
		run("sql " + EXAMPLES + "dimension/model.sql", "sql " + EXAMPLES + "tasks/data.sql");
	}

	/**
	 * Each call gets its own shell and buffer, so the returned text holds only this call's output.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static String status(String entity, long id) {
		return QueryServiceHelper.queryOne(entity, "status", new QFilter("id", "=", id).toArray()).getString("status");
	}

	private static int finishnum(String entity, long id) {
		return QueryServiceHelper.queryOne(entity, "finishnum", new QFilter("id", "=", id).toArray()).getInt("finishnum");
	}

	@Test
	@Order(1)
	void cardCountsTheGroupsOrgsByMergeStatus() throws Exception {
		// The card script prints each status column as counts of the group's orgs per state.
		String out = run("js " + EXAMPLES + "tasks/card.js");
		assertTrue(out.contains("COL_FLOWSTATUS={未开始=2, 已提交=1}"), out);
		assertTrue(out.contains("COL_CALCULATESTATUS={未计算=2, 已计算=1}"), out);
		assertTrue(out.contains("COL_ARCHIVESTATUS={未归档=3}"), out);
		// E02 has an adjustment not audited (matched by the org's number)
		assertTrue(out.contains("COL_ADJUSTSTATUS={调整已审核=2, 有未审核调整=1}"), out);
	}

	@Test
	@Order(2)
	void treeShowsTheOrgsActivitiesAndSendsTheTemplatesLessExceptions() throws Exception {
		// The report list is opened first so the tree, opened with parent=bcm_report_list, can
		// send it the templates; after the tree is closed, focus and show print what the list
		// kept.
		String out = run("open bcm_report_list kd.fi.bcm.formplugin.taskmanage.ReportListPage appId=cm",
				TREE + "Period=1102 orgId=2104 orgName=华南公司 parent=bcm_report_list", "show", "close",
				"focus bcm_report_list", "show", "close");
		assertTrue(out.contains("9841 [处理中] T01 月结 填报"), out);
		assertTrue(out.contains("9843 [未开始] T01 月结 提交"), out);
		assertTrue(out.contains("focus=9841"), out);
		assertTrue(out.contains("text=组织：华南公司"), out);
		// 填报 fills BS01, PL01 and CF01; E02 is excepted from CF01
		assertTrue(out.contains("usertask_templateids = [9401,9402]"), out);
	}

	@Test
	@Order(3)
	void treeKeepsOnlyActivitiesOfTheCycleKindAndClearsWithoutAPeriod() throws Exception {
		// The same tree with the cycle flag on shows no roots and no focus, as none of the
		// activities here are of that kind.
		String cyclic = run(TREE.replace("isCycletable=false", "isCycletable=true") + "Period=1102 orgId=2103 orgName=华东公司",
				"show", "close");
		assertTrue(cyclic.contains("0 root") && !cyclic.contains("9831"), cyclic);
		assertTrue(cyclic.contains("KEY_FOCUS_USERTASKINFO_ID = 0"), cyclic);
		// Without a Period the tree is cleared and the focus id is 0.
		String noPeriod = run(TREE + "orgId=2103 orgName=华东公司", "show", "close");
		assertTrue(!noPeriod.contains("9831") && noPeriod.contains("KEY_FOCUS_USERTASKINFO_ID = 0"), noPeriod);
		// Show type 2 prints the activity names, and clicking node 9832 moves the focus to it.
		String names = run(TREE + "Period=1102 orgId=2103 orgName=华东公司", "set showtype 2", "click treeview 9832", "show",
				"close");
		assertTrue(names.contains("9831 [已完成] T01 填报") && names.contains("focus=9832"), names);
	}

	@Test
	@Order(4)
	void finishingRunsTheSequenceThenSubmitsTheOrg() throws Exception {
		// Activity 9841 cannot be finished before 复核 is done, and its status stays 1.
		assertTrue(run(OP + "9822 9841 true").contains("请先完成活动“复核”。"));
		assertEquals("1", status("bcm_usertaskinfo", 9841L));
		// Finishing 9842 closes the sequence 填报|复核: 9841 goes to 2, the next activity 9843 opens
		// with 1, and the user task counts 2 finished.
		String done = run(OP + "9822 9842 true");
		assertTrue(done.contains("活动[填报|复核]"), done);
		assertEquals("2", status("bcm_usertaskinfo", 9841L));
		assertEquals("1", status("bcm_usertaskinfo", 9843L));
		assertEquals(2, finishnum("bcm_usertask", 9822L));
		assertTrue(run(OP + "9822 9841 true").contains("当前活动已完成。"));

		// Finishing the submit activity 9843 submits the org: user task and record go to 2, the
		// record counts 2 finished and org 2104's flow status becomes C.
		String submit = run(OP + "9822 9843 true");
		assertTrue(submit.contains("\"operName\":\"报表提交\""), submit);
		assertEquals("2", status("bcm_usertask", 9822L));
		assertEquals("2", status("bcm_taskrecord", 9801L));
		assertEquals(2, finishnum("bcm_taskrecord", 9801L));
		assertEquals("C", QueryServiceHelper.queryOne("bcm_mcstatus", "flowstatus",
				new QFilter("entity", "=", 2104L).toArray()).getString("flowstatus"));
	}

	@Test
	@Order(5)
	void cancellingTheSubmitSendsTheDataBackAndReopensTheTask() throws Exception {
		// Cancelling 9833 reopens it and its user task, drops the record to status 1 with one
		// finished, and sets org 2103's flow status to B.
		String out = run(OP + "9821 9833 false");
		assertTrue(out.contains("\"newRecordStatus\":\"1\""), out);
		assertEquals("1", status("bcm_usertaskinfo", 9833L));
		assertEquals("1", status("bcm_usertask", 9821L));
		assertEquals(2, finishnum("bcm_usertask", 9821L));
		assertEquals("1", status("bcm_taskrecord", 9801L));
		assertEquals(1, finishnum("bcm_taskrecord", 9801L));
		assertEquals("B", QueryServiceHelper.queryOne("bcm_mcstatus", "flowstatus",
				new QFilter("entity", "=", 2103L).toArray()).getString("flowstatus"));
		// an invalid id does nothing
		assertTrue(run(OP + "0 9833 false").contains("\"successList\":[]"));
	}

	@Test
	@Order(6)
	void selectionFromATaskActivityKeepsTheRecordsMembersAndTheOrg() throws Exception {
		// The script selects from a task activity; the rows command then prints the saved
		// selection's members.
		String out = run("js " + EXAMPLES + "tasks/userselect.js",
				"rows bcm_userselect model.number,scenario.number,year.number,period.number,entity.number,cslscheme.number");
		assertTrue(out.contains("= org 2104, scheme 301"), out);
		assertTrue(out.contains("M01 | Actual | FY2021 | M_M01 | E02 | LegalScheme"), out);
	}

	@Test
	@Order(7)
	void templateTreeFilesTemplatesUnderTheirCatalogsAndDropsEmptyOnes() throws Exception {
		// Both catalogs sit under root "0"; 9302 has no templates and is expected to be left out
		// of the tree.
		List<Map<String, String>> catalogs = new ArrayList<>();
		catalogs.add(catalog("9301", "财务报表", "0"));
		catalogs.add(catalog("9302", "空目录", "0"));
		TreeNode root = new TreeNode("", "0", "root");
		TaskReportHelper.getTemplateTree(catalogs, TaskReportHelper.queryTemplate(new QFilter("model", "=", 10L)),
				new ArrayList<>(), "0", root, true);
		assertEquals(1, root.getChildren().size());
		TreeNode c01 = root.getChildren().get(0);
		assertEquals("9301", c01.getId());
		// A template node's text is number and name, each followed by three spaces.
		assertEquals("BS01   资产负债表   ", c01.getChildren().get(0).getText());
		assertEquals(3, c01.getChildren().size());
		assertTrue(c01.getChildren().get(0).isDisabled());
	}

	/**
	 * Builds one catalog row with the keys id, name and parentid that the tree is built from.
	 */
	private static Map<String, String> catalog(String id, String name, String parentId) {
		Map<String, String> map = new HashMap<>();
		map.put("id", id);
		map.put("name", name);
		map.put("parentid", parentId);
		return map;
	}
}
