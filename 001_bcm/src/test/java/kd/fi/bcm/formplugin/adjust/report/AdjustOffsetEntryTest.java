/*
 * Drives the adjustment entry page through a text shell on example data, then checks both what the
 * shell printed and what was stored. Each test passes command lines to run in order and searches
 * the captured output, and adjust reads a saved entry back by its number. Later tests call the
 * debit and credit input check, the messages between a tree page and its parent, and the balance
 * service directly on sheets built by hand. loadModel loads the data once and nothing here deletes
 * it, so each test saves under its own entry number.
 */
package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * The adjustment entry page (D1) as the shell runs it on the example's model MA, and the debit and
 * credit input checks (D4) and balance rules its save rests on.
 */
class AdjustOffsetEntryTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * Fixes the model, scenario, year, period, entity and process of the page; each test appends
	 * its own number and name.
	 */
	private static final String OPEN = "open bcm_adjustoffset_entry kd.fi.bcm.formplugin.adjust.report.AdjustOffsetEntryPlugin"
			+ " status=ADDNEW model=30 scenario=31902 year=32002 period=32102 entity=31103 process=RAdj opentype=rpt";

	@BeforeAll
	static void loadModel() throws Exception {
		// Runs once before all tests; the two scripts go through one shell in the order listed.
		run("sql " + EXAMPLES + "adjustments/model.sql", "sql " + EXAMPLES + "adjustentry/model.sql");
	}

	/**
	 * Each call starts a new Shell on a fresh buffer; the lines run in the given order and all the
	 * output comes back as one UTF-8 string.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static DynamicObject adjust(String number) {
		// Gives null when no entry has the number, which the empty-sheet test asserts.
		return QueryServiceHelper.queryOne("bcm_rptadjust", "id,status,journaltype", new QFilter("number", "=", number).toArray());
	}

	@Test
	void entryIsSavedSubmittedAndAuditedIntoTheCube() throws Exception {
		// Rows 1 and 2 paste debits of 100 and 50, and rows 3 and 4 paste credits of 120 and 30
		// after a null debit. Debits 150 equal credits 150, so the entry can be saved, submitted
		// and audited in turn.
		String out = run(OPEN + " number=T-001 name=T1", "spread paste 1 0 E01 1001 CT01 100", "spread paste 2 0 E01 2001 CT01 50",
				"spread paste 3 0 E01 6001 CT01 null 120", "spread paste 4 0 E01 2001 CT02 null 30", "click btn_save",
				"click btn_submit", "click btn_audit", "cube MA", "show");
		assertTrue(out.contains("审核成功。"), out);
		assertEquals("5", adjust("T-001").getString("status"));
		// Ordered by dseq, so index 1 is the second pasted line, the debit of 50 on 2001.
		List<DynamicObject> rows = QueryServiceHelper.query("bcm_rptadjustdata", "account.number,summoney,groupnum,dseq",
				new QFilter("adjust", "=", adjust("T-001").getLong("id")).toArray(), "dseq");
		assertEquals(4, rows.size());
		// The debit of 50 on 2001 is expected to be stored as -50.
		assertEquals(0, new BigDecimal("-50").compareTo(rows.get(1).getBigDecimal("summoney")), "a debit on a credit account");
		assertEquals(1, rows.get(3).getInt("groupnum"));
		// The cube dump must hold the credit line on 6001, with 120 as FMONEY.
		assertTrue(out.contains("Account:6001,AuditTrail:ATNone,ChangeType:CT01,Currency:CNY,Entity:E01") && out.contains("FMONEY=120"), out);
	}

	@Test
	void unbalancedEntryIsKeptAsTemporarilySaved() throws Exception {
		// A debit of 80 against a credit of 50 leaves the entry 30 out of balance.
		String out = run(OPEN + " number=T-002 name=T2", "spread paste 1 0 E01 1001 CT01 80", "spread paste 2 0 E01 6001 CT01 null 50",
				"click btn_checkbalance", "click btn_save", "show");
		assertTrue(out.contains("1借贷不平衡：借方80，贷方50。"), out);
		// Although the balance check reports 80 against 50, the save still stores the entry, with
		// status "1".
		assertEquals("1", adjust("T-002").getString("status"));
	}

	@Test
	void emptySheetIsNotSavedAndJournalTypeChanges() throws Exception {
		// Saving a sheet with no lines only shows the no-details message and stores nothing.
		String out = run(OPEN + " number=T-003 name=T3", "click btn_save", "show");
		assertTrue(out.contains("无分录明细数据，请先维护明细数据。"), out);
		assertNull(adjust("T-003"));
		// The 5 against 5 balances; after the save, btn_normal_to_period must turn journaltype
		// into "2", and the export names its file after the name T4.
		out = run(OPEN + " number=T-004 name=T4", "spread paste 1 0 E01 1001 CT01 5", "spread paste 2 0 E01 6001 CT01 null 5",
				"click btn_save", "click btn_normal_to_period", "click btn_export", "show");
		assertEquals("2", adjust("T-004").getString("journaltype"));
		assertTrue(out.contains("exportExcelFile[{filename=T4}]"), out);
	}

	@Test
	void unknownMembersAndTheHeaderRowAreRefused() throws Exception {
		// Account 9999 can't be resolved, and removing row 0 is refused because it is the header,
		// so spread show still has the header's first cell.
		String out = run(OPEN + " number=T-005 name=T5", "spread paste 1 0 E01 9999 CT01 10", "spread removerow 0", "spread show", "show");
		assertTrue(out.contains("第1行：Account 下的维度成员 9999 无法解析。"), out);
		assertTrue(out.contains("删除时不能包含分录头。"), out);
		assertTrue(out.contains("{r=0, c=0, v=组织}"), out);
	}

	@Test
	void typedCellsAreResolvedAndTotalled() throws Exception {
		// Typing 30 into column 4 of row 1 empties column 3, which held the pasted 100, and shows
		// 30.00 and -30.00, with a credit total of 30. Typing 9999 into column 1 of row 2 gives
		// that row's message.
		String out = run(OPEN + " number=T-006 name=T6", "spread paste 1 0 E01 1001 CT01 100", "spread set 1 4 30", "spread set 2 1 9999", "show");
		assertTrue(out.contains("{r=1, c=3, v=null}, {r=1, c=4, v=30.00}, {r=1, c=5, v=-30.00}") && out.contains("贷方合计：30"), out);
		assertTrue(out.contains("第2行：Account 下的维度成员 9999 无法解析。"), out);
	}

	@Test
	void closingAChangedEntryAsksToSave() throws Exception {
		// A paste marks the entry changed, so close asks the save_comfirm question instead of
		// closing.
		String out = run(OPEN + " number=T-007 name=T7", "spread paste 1 0 E01 1001 CT01 100", "close", "show");
		assertTrue(out.contains("confirm: [save_comfirm] YesNo: 分录发生了变化，是否进行保存？"), out);
	}

	// ---------------------------------------------------------------- D4: debit and credit input

	private static Sheet sheet(Object debit, Object credit) {
		// Row 0 is a header whose entitysign user objects mark column 0 as debit and column 1 as
		// credit; row 1 holds the values under test.
		Sheet sheet = new Sheet("s");
		sheet.getCell(0, 0).setUserObject("entitysign", "debit");
		sheet.getCell(0, 1).setUserObject("entitysign", "credit");
		sheet.getCell(1, 0).setValue(debit);
		sheet.getCell(1, 1).setValue(credit);
		return sheet;
	}

	private static FormView view() {
		FormShowParameter p = new FormShowParameter();
		p.setFormId("bcm_adjustoffset_entry");
		// No plugins and no parent give a bare view that collects client actions and messages for
		// the assertions.
		return FormView.open(p, new ArrayList<>(), null);
	}

	private static boolean check(Sheet sheet, Cell cell, FormView view) {
		// The index is built from the sheet's header row; the view's client proxy goes with it so
		// the check can also update cells on the client.
		Map<String, Integer> index = AdjustModelUtil.createOrGetIndexMap(sheet);
		return AdjustPaperTemplateHelper.checkInputValueValid(cell, index, sheet, "adjustreport",
				view.getService(IClientViewProxy.class), view);
	}

	@Test
	void anAmountOnOneSideClearsTheOtherSide() {
		Sheet sheet = sheet(new BigDecimal("10"), new BigDecimal("7"));
		FormView view = view();
		// Checking the debit of 10 returns true and empties the credit of 7, both in the sheet and
		// through an updateValue client action.
		assertTrue(check(sheet, sheet.getCell(1, 0), view));
		assertNull(sheet.getCell(1, 1).getValue());
		assertTrue(view.getClientActions().toString().contains("updateValue[[{r=1, c=1, v=null}]]"), view.getClientActions().toString());
	}

	@Test
	void amountsTooLongAreClearedAndOnlyAmountColumnsAreChecked() {
		// 1.12345678901 has 11 decimal places, one more than the 10 of the (23,10) limit, so the
		// cell is emptied and a message given.
		Sheet sheet = sheet(new BigDecimal("1.12345678901"), null);
		FormView view = view();
		assertTrue(check(sheet, sheet.getCell(1, 0), view));
		assertNull(sheet.getCell(1, 0).getValue());
		assertTrue(view.getMessages().toString().contains("金额的位数限制为（23,10）"), view.getMessages().toString());
		Sheet other = sheet(null, null);
		other.getCell(0, 2).setUserObject("entitysign", "description");
		other.getCell(1, 2).setValue("x");
		// Column 2 is marked description, so the check returns false for its cell.
		assertFalse(check(other, other.getCell(1, 2), view), "not an amount column");
	}

	// ---------------------------------------------------------------- D4: tree page messages

	/** A page that keeps the messages it takes. */
	public static class MessageTaker extends kd.bos.form.plugin.AbstractFormPlugin implements kd.fi.bcm.formplugin.pageinteraction.MainPage {
		/**
		 * Holds operations in arrival order, with the afterDealMsg calls prefixed "after ", so
		 * tests can compare whole call sequences.
		 */
		final List<String> got = new ArrayList<>();

		@Override
		public void dealMsg(kd.fi.bcm.formplugin.pageinteraction.CommandParam com) {
			got.add(com.getOperation());
		}

		@Override
		public void afterDealMsg(kd.fi.bcm.formplugin.pageinteraction.CommandParam com) {
			got.add("after " + com.getOperation());
		}
	}

	/** The tree page of the adjustment pages. */
	public static class TreePage extends MessageTaker implements kd.fi.bcm.formplugin.adjust.model.ITreePage {
	}

	private static FormView open(String formId, kd.bos.form.plugin.IFormPlugin plugin, FormView parent) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		// The parent view is what lets the tree page's messages reach the main page.
		return FormView.open(p, new ArrayList<>(Arrays.asList(plugin)), parent);
	}

	@Test
	void treePageMessagesGoToItsParentAndToItself() {
		MessageTaker main = new MessageTaker();
		FormView parent = open("bcm_rptadjust_list", main, null);
		TreePage tree = new TreePage();
		FormView child = open("bcm_adjusttree_bottom", tree, parent);
		// A message with a null target reaches both the parent page and the tree page, each
		// getting dealMsg and then afterDealMsg.
		tree.sendMsg(child, new kd.fi.bcm.formplugin.pageinteraction.CommandParam("bcm_adjusttree_bottom", null, "refresh"));
		assertEquals(Arrays.asList("refresh", "after refresh"), main.got);
		assertEquals(Arrays.asList("refresh", "after refresh"), tree.got);
		// Naming bcm_rptadjust_list as the target sends the message to the parent only, so
		// tree.got keeps its two earlier entries.
		tree.sendMsg(child, new kd.fi.bcm.formplugin.pageinteraction.CommandParam("bcm_adjusttree_bottom", "bcm_rptadjust_list", "select"));
		assertEquals(Arrays.asList("refresh", "after refresh", "select", "after select"), main.got);
		assertEquals(2, tree.got.size(), "a message to the parent only");
		assertTrue(tree.getTreeView(child) == child);
	}

	// ---------------------------------------------------------------- balance rules of the save

	@Test
	void linesBalanceByGroupByOrgOrAsAWhole() {
		// The header marks columns debit, credit, groupnum and Entity; the org of each line is a
		// membnumber user object, not a cell value.
		Sheet sheet = new Sheet("s");
		String[] signs = { "debit", "credit", "groupnum", "Entity" };
		for (int c = 0; c < signs.length; c++) {
			sheet.getCell(0, c).setUserObject("entitysign", signs[c]);
		}
		// Group 1 is 10 against 10 and balances, group 2 is a debit of 5 alone, and the ungrouped
		// line is a credit of 4 alone. As a whole, debits of 15 meet credits of 14.
		Object[][] lines = { { 10, null, "1", "E01" }, { null, 10, "1", "E02" }, { 5, null, "2", "E01" }, { null, 4, null, "E01" } };
		for (int r = 0; r < lines.length; r++) {
			for (int c = 0; c < 3; c++) {
				sheet.getCell(r + 1, c).setValue(lines[r][c]);
			}
			sheet.getCell(r + 1, 3).setUserObject("membnumber", lines[r][3]);
		}
		AdjustBalanceCheckService service = new AdjustBalanceCheckService(30L);
		List<Integer> rows = Arrays.asList(1, 2, 3, 4);
		// With mode 1 the lines are keyed by group number in line order, and the ungrouped line
		// goes under "".
		Map<String, AdjustBalanceCheckModel> byGroup = service.checkAdjustBalance(false, 1, new AdjustModel(), sheet, rows);
		assertEquals(Arrays.asList("1", "2", ""), new ArrayList<>(byGroup.keySet()));
		List<String> infos = service.getNonBalanceDataWithInfo(BalanceTypeEnum.BALANCE, byGroup);
		// Group 2 and the ungrouped line are out of balance, so there are two messages, the
		// ungrouped one second.
		assertEquals(2, infos.size(), infos.toString());
		assertTrue(infos.get(1).startsWith("未分组的分录行借贷不平衡"), infos.toString());
		assertEquals(4, service.getNonBalanceDataWithInfo(BalanceTypeEnum.ORG_BALANCE,
				service.checkAdjustBalance(false, 3, new AdjustModel(), sheet, rows)).size());
		// As a whole, 15 against 14 gives one message.
		assertEquals(1, service.getNonBalanceDataWithInfo(BalanceTypeEnum.ALL_BALANCE,
				service.checkAdjustBalance(false, 2, new AdjustModel(), sheet, rows)).size());
		// UNBALANCE reports nothing, even for the groups that are out of balance.
		assertTrue(service.getNonBalanceDataWithInfo(BalanceTypeEnum.UNBALANCE, byGroup).isEmpty());
	}
}
