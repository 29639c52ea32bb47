/*
 * Tests the analytics solution builder on model FA01. buildSolution takes the model id, a second
 * id, the selected members of each dimension, the common dimension members and a layout type, and
 * returns a solution whose rowdim, coldim and pagedim entries the tests read through entry. One
 * test calls it through the shell and checks the printed JSON; the others call it directly. A
 * script and checkSize cover the size limit, including the double-click case.
 */
package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.shell.Shell;

/**
 * J3, analytics solutions, on the example's model FA01: the layout a solution is built with and
 * the size check; the rules of the layout (single leaf members to the page, the column cap).
 */
class AnalyticsSolutionTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * Gives one member for each common dimension; common() parses it into a new mutable map each
	 * time so a test can remove a dimension.
	 */
	private static final String COMMON = "{\"Entity\":\"E01\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Scenario\":\"Actual\","
			+ "\"Currency\":\"CNY\",\"Process\":\"IRpt\",\"AuditTrail\":\"ATNone\"}";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "analysis/model.sql");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static Map<String, String> common() {
		return new HashMap<>(com.alibaba.fastjson.JSON.parseObject(COMMON, new com.alibaba.fastjson.TypeReference<Map<String, String>>() {
		}));
	}

	/** The dimension id and members of each row of the entry. */
	private static Map<Long, String> entry(DynamicObject solution, String entry, String dimField, String memberField) {
		// Keyed by dimension id, so a later row for the same dimension replaces an earlier one.
		Map<Long, String> rows = new HashMap<>();
		for (DynamicObject row : solution.getDynamicObjectCollection(entry)) {
			rows.put(row.getDynamicObject(dimField).getLong("id"), row.getString(memberField));
		}
		return rows;
	}

	@Test
	void solutionOfTheOrgsMonthsPutsOrgsOnRowsAndTheScenariosMonthsOnColumns() throws Exception {
		// Selects accounts 1001 and 6001, with type ORG_PERIOD, through the shell's call command.
		String out = run("call kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper.buildSolution 7000000001 1 "
				+ "{\"Account\":[\"1001\",\"6001\"]} " + COMMON + " ORG_PERIOD");
		assertTrue(out.contains("\"solutionname\":\"各组织本年各期数\""), out);
		assertTrue(out.contains("\"rowdim\":[{\"id\":0,\"seq\":0,\"rowdimid\":7000000101,\"roworderindex\":0,\"rowmenberid\":\"E01;10\"}]"), out);
		assertTrue(out.contains("\"columndimid\":7000000105,\"colorderindex\":0,\"columnmenberid\":\"7000005002;10,7000005003;10\""), out);
		// the months of the scenario Actual only
		assertTrue(out.contains("\"columndimid\":7000000103,\"colorderindex\":1,\"columnmenberid\":\"7000003002;10,7000003003;10\""), out);
		assertTrue(out.contains("{\"id\":0,\"seq\":0,\"dimid\":7000000102,\"orderindex\":0,\"menberid\":\"7000002003\"}"), out);
	}

	@Test
	void aSingleLeafProcessGoesToThePageAndSeveralToTheRows() {
		Map<String, Set<String>> selected = new HashMap<>();
		selected.put("Process", new HashSet<>(Arrays.asList("IRpt")));
		DynamicObject one = AnalyticsSolutionHelper.buildSolution(7000000001L, 1L, selected, common(), "ORG");
		// A single leaf process moves to the page and stays off the rows.
		assertFalse(entry(one, "rowdim", "rowdimid", "rowmenberid").containsKey(7000000107L));
		assertEquals("7000007002", entry(one, "pagedim", "dimid", "menberid").get(7000000107L));
		selected.put("Process", new LinkedHashSet<>(Arrays.asList("IRpt", "EJE")));
		Map<String, String> common = common();
		// Process is removed from the common members and two processes are selected, so both go to
		// the rows.
		common.remove("Process");
		DynamicObject two = AnalyticsSolutionHelper.buildSolution(7000000001L, 1L, selected, common, "ORG");
		assertEquals("7000007003;10,7000007002;10", entry(two, "rowdim", "rowdimid", "rowmenberid").get(7000000107L));
	}

	@Test
	void severalScenariosGiveTheFirstScenariosMonthsOnColumns() {
		Map<String, Set<String>> selected = new HashMap<>();
		selected.put("Scenario", new LinkedHashSet<>(Arrays.asList("Actual", "Budget")));
		Map<String, String> common = common();
		// Both scenarios are selected and Scenario is removed from the common members; the loop
		// expects the same column months for each type.
		common.remove("Scenario");
		for (String type : Arrays.asList("ORG_PERIOD", "YEAR_PERIOD")) {
			DynamicObject solution = AnalyticsSolutionHelper.buildSolution(7000000001L, 1L, selected, common, type);
			assertEquals("7000003002;10,7000003003;10", entry(solution, "coldim", "columndimid", "columnmenberid").get(7000000103L));
		}
	}

	@Test
	void tooManyColumnsKeepOnlyTheCommonYear() {
		for (int i = 0; i < 76; i++) {
			// Adds 76 leaf accounts, A100 to A175, under parent 7000005001 of the model.
			DB.execute(DBRoute.basedata, "insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, "
					+ "fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fstatus) values (?, ?, ?, ?, 7000005001, 7000000001, "
					+ "7000000105, '1', 2, ?, '2', 'C')", new Object[] { 7000005100L + i, "A" + (100 + i), "科目" + i, "Account!A" + (100 + i), 10 + i });
		}
		Set<String> accounts = new HashSet<>(Arrays.asList("1001", "6001"));
		for (int i = 0; i < 76; i++) {
			accounts.add("A" + (100 + i));
		}
		Map<String, Set<String>> selected = new HashMap<>();
		selected.put("Account", accounts);
		// 78 accounts x 2 years = 156 columns: over 150
		DynamicObject wide = AnalyticsSolutionHelper.buildSolution(7000000001L, 1L, selected, common(), "ORG_YEAR");
		// Only one year member is left on the columns.
		assertEquals("7000002003;10", entry(wide, "coldim", "columndimid", "columnmenberid").get(7000000102L));
		selected.put("Account", new HashSet<>(Arrays.asList("1001")));
		DynamicObject narrow = AnalyticsSolutionHelper.buildSolution(7000000001L, 1L, selected, common(), "ORG_YEAR");
		// With one account the two years fit, so both year members stay.
		assertEquals("7000002002;10,7000002003;10", entry(narrow, "coldim", "columndimid", "columnmenberid").get(7000000102L));
	}

	@Test
	void solutionsOverTheSizeLimitAreTooLargeUnlessDoubleClicked() throws Exception {
		// size.js prints one line per case, with the rows or columns and the combinations.
		String out = run("js " + EXAMPLES + "analysis/size.js");
		assertTrue(out.contains("1000 rows x 6 combinations: too large=false"), out);
		assertTrue(out.contains("40000 rows x 6 combinations: too large=true"), out);
		assertTrue(out.contains("4 columns x 6 combinations across: too large=false"), out);
		assertTrue(out.contains("40000 rows x 6 on a double click: too large=false"), out);
		assertTrue(AnalyticsSolutionHelper.checkSize(200001));
		// The limit is strict: 200001 is too large and 200000 is not.
		assertFalse(AnalyticsSolutionHelper.checkSize(200000));
	}
}
