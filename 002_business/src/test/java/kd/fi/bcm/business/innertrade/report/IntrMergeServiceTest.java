/*
 * Builds the inner-trade merge table for merge node G01 of model RT and checks how it pairs
 * sellers with buyers. load prepares one shared Shell with the model, the inner-trade data and the
 * intr.js script. The first case reads the tables that script prints; the others call
 * IntrMergeService directly through merge, which fixes model, scenario, year and G01 and varies
 * only template and period. The currency conversion of extension data is also run on its own
 * through ExtConvertServiceHelper. A missing rate and missing extension models must both raise a
 * KDBizException.
 */
package kd.fi.bcm.business.innertrade.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * The inner-trade merge table and its dynamic report (K5) as the example reports-tasks.txt makes
 * them for G01 of RT, and the rules of the merge.
 */
class IntrMergeServiceTest {

	private static final String EXAMPLES = "../examples/";
	private static Shell shell;
	private static ByteArrayOutputStream out;

	@BeforeAll
	static void load() throws Exception {
		out = new ByteArrayOutputStream();
		shell = new Shell(new PrintStream(out, true, "UTF-8"));
		run("sql " + EXAMPLES + "reports-tasks/model.sql", "sql " + EXAMPLES + "reports-tasks/intr.sql",
				"js " + EXAMPLES + "reports-tasks/intr.js intr");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		// Clearing the shared buffer keeps output from earlier cases out of the returned text.
		out.reset();
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static List<IntrRow> merge(long template, long periodId, String period) {
		// Each Pair links an id with its number, and the Tuple adds the node's full name; smart
		// merge is switched on before generate, and the rows come back in the generated table's
		// order.
		IntrMergeParam param = new IntrMergeParam(Pair.onePair(81000L, "RT"), Pair.onePair(81462L, "Actual"),
				Pair.onePair(81402L, "FY2024"), Pair.onePair(periodId, period), Tuple.create(81202L, "G01", "Entity!G01"), template);
		param.setSmartMerge(true);
		return new IntrMergeService(new IntrMergeContext(param)).generate().getTable().getRows();
	}

	private static BigDecimal amount(IntrRow row, String field) {
		// Field values may be any numeric type, so they go through toString; a missing field would
		// fail with a NullPointerException.
		return new BigDecimal(row.getData().get(field).toString());
	}

	@Test
	void theMergeTableMatchesSellersWithTheirBuyers() throws Exception {
		String table = run("call $intr.apply 81750 \"normal\"");
		// The seller's 1000 against the buyer's converted 923 leaves 77 in INTR_005, and E02's
		// unanswered 355 shows up as a separate difference row.
		assertTrue(table.contains("{INTR_001=货款, INTR_002=1000, INTR_003=923, INTR_005=77, entity=(E01, 上海公司), internalcompany=(E02, 纽约公司)}"), table);
		assertTrue(table.contains("diff {INTR_000=差异, INTR_001=差异调整, INTR_002=355, INTR_003=0, INTR_005=0, entity=(E02, 纽约公司)"), table);
		String report = run("call $intr.apply 81750 \"report\"");
		// In report mode the difference row carries 1000 in both INTR_002 and INTR_005.
		assertTrue(report.contains("diff {INTR_000=差异, INTR_001=差异调整, INTR_002=1000, INTR_003=0, INTR_005=1000,"), report);
	}

	@Test
	void rowsAreConvertedCombinedAndDifferencesKept() {
		List<IntrRow> rows = merge(81750L, 81452L, "M_M01");
		// The three rows are the matched pair, its difference adjustment, and then E02's row that
		// no seller answers.
		assertEquals(3, rows.size());
		IntrRow matched = rows.get(0);
		assertFalse(matched.isDiffRow());
		assertEquals("E01", matched.getData().get("entity"));
		// 130 USD of E02 at 7.1; E02's own row in CNY (9999) is not taken
		assertEquals(0, new BigDecimal("923").compareTo(amount(matched, "INTR_003")));
		// The matched row keeps 1000 − 923 = 77 as its difference, while the adjustment row below
		// carries 0 in INTR_003.
		assertEquals(0, new BigDecimal("77").compareTo(amount(matched, "INTR_005")));
		IntrRow difference = rows.get(1);
		assertTrue(difference.isDiffRow());
		assertEquals("差异调整", difference.getData().get("INTR_001"));
		assertEquals(0, BigDecimal.ZERO.compareTo(amount(difference, "INTR_003")));
		IntrRow unanswered = rows.get(2);
		assertTrue(unanswered.isDiffRow());
		assertEquals("E02", unanswered.getData().get("entity"));
		assertEquals(0, new BigDecimal("355").compareTo(amount(unanswered, "INTR_002")));
	}

	@Test
	void aMonthWithoutARateIsRefused() {
		// Period 81453 has no USD rate for E02, so the merge stops, and the message names both the
		// org and the source currency.
		KDBizException e = assertThrows(KDBizException.class, () -> merge(81750L, 81453L, "M_M02"));
		assertTrue(e.getMessage().contains("组织编码：E02") && e.getMessage().contains("原币：USD"), e.getMessage());
	}

	@Test
	void extensionDataIsConvertedIntoTheParentsCurrency() {
		ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(81000L, "RT"), SimpleItem.newOne(81204L, "E02"),
				SimpleItem.newOne(81402L, "FY2024"), SimpleItem.newOne(81452L, "M_M01"), SimpleItem.newOne(81462L, "Actual"), false);
		// E02's path runs from its own currency USD to the parent's CNY, and two extension rows
		// are converted along it.
		assertEquals(Arrays.asList("USD", "CNY"), ctx.getExtConvertParams().get("path"));
		assertEquals(2, ExtConvertServiceHelper.convertByPathOfExtendModel(ctx.getExtConvertParams()));
		// Ordering by extension model number returns the two converted rows in a fixed order: 923
		// first, then 355 with its text carried over.
		DynamicObjectCollection cny = QueryServiceHelper.query("bcm_extenddata_bus", "extmodel.number,number1,text1",
				new QFilter[] { new QFilter("entity", "=", "E02"), new QFilter("currency", "=", "CNY") }, "extmodel.number");
		assertEquals(2, cny.size());
		assertEquals(0, new BigDecimal("923").compareTo(cny.get(0).getBigDecimal("number1")));
		assertEquals(0, new BigDecimal("355").compareTo(cny.get(1).getBigDecimal("number1")));
		assertEquals("货款", cny.get(1).getString("text1"));
		// G01 is at the top of its path: nothing to convert
		ExecuteContext top = new ExecuteContext(SimpleItem.newOne(81000L, "RT"), SimpleItem.newOne(81202L, "G01"),
				SimpleItem.newOne(81402L, "FY2024"), SimpleItem.newOne(81452L, "M_M01"), SimpleItem.newOne(81462L, "Actual"), false);
		assertEquals(0, ExtConvertServiceHelper.convertByPathOfExtendModel(top.getExtConvertParams()));
	}

	@Test
	void aTemplateWithoutItsExtensionModelsIsRefused() {
		// Template 81790 has no extension models attached, so the merge is refused with a message
		// that names the inner-trade report template.
		KDBizException e = assertThrows(KDBizException.class, () -> merge(81790L, 81452L, "M_M01"));
		assertTrue(e.getMessage().contains("内部交易报告模板"), e.getMessage());
	}
}
