/*
 * Opens the adjustment difference query form for model 30 in a shell and checks the rows it shows.
 * It also checks the entry page a click on an adjustment number opens, and the open type each
 * process maps to. The data is loaded once before all tests. Most tests open the form with the
 * condition "$janfeb" and then print the form's state with "show". The drill results are read back
 * by decoding the serialized AdjustModel that the shell prints.
 */
package kd.fi.bcm.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.shell.Shell;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.report.AbstractAdjustBaseListPlugin;

/**
 * The adjustment difference query (D3) as the shell runs it on the example's adjustments of MA, and
 * the rules of drilling into an entry.
 */
class ReportAdjustDiffQueryTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * Tests append query_condition. Without it the form shows no rows.
	 */
	private static final String OPEN = "open bcm_adjustdiffquery kd.fi.bcm.formplugin.adjust.ReportAdjustDiffQueryPlugin KEY_MODEL_ID=30";

	@BeforeAll
	static void loadModel() throws Exception {
		// diffquery.js runs with argument janfeb before the tests, which then open the form with
		// query_condition=$janfeb.
		run("sql " + EXAMPLES + "adjustments/model.sql", "sql " + EXAMPLES + "adjusttemplate/diff.sql",
				"js " + EXAMPLES + "adjusttemplate/diffquery.js janfeb");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** The model of the entry page the last drill opened, and its custom parameters. */
	private static AdjustModel shownModel(String out) {
		// The pattern takes the Base64 characters after "adjust_model=". The loop keeps the last
		// match, so a drill's model wins over any earlier one in the output.
		Matcher m = Pattern.compile("adjust_model=([A-Za-z0-9+/=]+)").matcher(out);
		String last = null;
		while (m.find()) {
			last = m.group(1);
		}
		return (AdjustModel) ObjectSerialUtil.deSerializedBytes(last);
	}

	@Test
	void queryGroupsRowsByAdjustmentCurrencyAndPeriodWithTheirDifference() throws Exception {
		String out = run(OPEN + " query_condition=$janfeb", "show");
		// The last three columns are two amounts and their difference: 150 − 120 = 30. D001 gets
		// one row per currency, and D003's 40 − 0 gives 40.
		assertTrue(out.contains("| D001 | 应收调整 | 1 | 31103 E01 | 32002 FY2023 | 32102 M_M01 | 33701 |  | 1 | 2 | 31602 CNY | 150 | 120 | 30"), out);
		assertTrue(out.contains("| D001 | 应收调整 | 1 | 31103 E01 | 32002 FY2023 | 32102 M_M01 | 33701 |  | 1 | 2 | 31603 USD | 10 | 10 | 0"), out);
		assertTrue(out.contains("| D002 | 内部抵销 | 2 | 31102 G01 | 32002 FY2023 | 32102 M_M01 | 33702 |  | 1 | 3 | 31602 CNY | 80 | 80 | 0"), out);
		assertTrue(out.contains("| D003 | 收入调整 | 1 | 31103 E01 | 32002 FY2023 | 32103 M_M02 | 33701 |  | 1 | 1 | 31602 CNY | 40 | 0 | 40"), out);
		// D004 must not show under the janfeb condition.
		assertFalse(out.contains("D004"), out);
		assertTrue(out.contains("items=[BT01:内部往来抵销, BT02:存货未实现利润, BT03:权益抵销, BT04:合并调整, BT05:报表调整]"), out);
	}

	@Test
	void queryWithoutFilterShowsNoRows() throws Exception {
		assertTrue(run(OPEN, "show").contains("entry entryentity (0 rows)"));
	}

	@Test
	void drillOpensTheEntryPageWithTheAdjustmentsModelAndCheckRecord() throws Exception {
		// Clicked rows are counted from 0 in display order. Rows 0 and 1 are D001's CNY and USD
		// rows, so row 2 is D002.
		String out = run(OPEN + " query_condition=$janfeb", "click entryentity 2 adjustnumber", "show");
		assertTrue(out.contains("formId=bcm_adjustoffset_entry"), out);
		// D002's process EJE opens the page as erpt, with its row's entity 31102 selected.
		assertTrue(out.contains("opentype=erpt, model=30, OpenSource=offsetSearchHyperLink, selectedNodeId=31102, multiplecurrency=0, process=EJE, maxgroup=3"), out);
		AdjustModel model = shownModel(out);
		assertEquals(36002L, model.getId());
		assertEquals("D002", model.getNumber());
		assertEquals("BT02", model.getBussnesstype());
		// D002 is tied to check record 36700 and its entry 36702. D001 has neither, so 0 and an
		// empty list.
		assertEquals(36700L, model.getCheckrecordId());
		assertEquals(Arrays.asList(36702L), model.getCheckrecordEntryIds());

		out = run(OPEN + " query_condition=$janfeb", "click entryentity 0 adjustnumber", "show");
		// D001, whose rows span CNY and USD, opens as rpt with multiplecurrency=1 and process
		// RAdj.
		assertTrue(out.contains("opentype=rpt, model=30, OpenSource=offsetSearchHyperLink, selectedNodeId=31103, multiplecurrency=1, process=RAdj, maxgroup=2"), out);
		model = shownModel(out);
		assertEquals("D001", model.getNumber());
		assertEquals(0L, model.getCheckrecordId());
		assertTrue(model.getCheckrecordEntryIds().isEmpty());
	}

	@Test
	void drillIntoAnEntryDeletedAfterTheQueryIsRefused() throws Exception {
		// The SQL runs after the query and before the click. So row 4 is still listed, but its
		// entry is gone when it is drilled.
		String out = run(OPEN + " query_condition=$janfeb", "sql " + EXAMPLES + "adjusttemplate/deleted5.sql",
				"click entryentity 4 adjustnumber", "show");
		assertTrue(out.contains("tip: 分录已不存在，请检查数据。"), out);
		assertFalse(out.contains("formId=bcm_adjustoffset_entry"), out);
	}

	@Test
	void openTypeFollowsTheProcess() {
		// RAdj and DEJE open as rpt, EJE and CCADJ as erpt, and IRpt maps to no open type.
		AbstractAdjustBaseListPlugin plugin = new AbstractAdjustBaseListPlugin();
		assertEquals("rpt", plugin.getOpenTypeByProcess("RAdj"));
		assertEquals("rpt", plugin.getOpenTypeByProcess("DEJE"));
		assertEquals("erpt", plugin.getOpenTypeByProcess("EJE"));
		assertEquals("erpt", plugin.getOpenTypeByProcess("CCADJ"));
		assertNull(plugin.getOpenTypeByProcess("IRpt"));
	}
}
