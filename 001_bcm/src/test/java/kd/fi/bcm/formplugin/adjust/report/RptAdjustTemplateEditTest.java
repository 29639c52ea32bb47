/*
 * Drives the adjustment template edit page through the text shell and checks both the printed
 * output and the template rows stored. newTemplate builds the command that opens a new template,
 * adds the preset audit-trail member and then the test's own lines. open reopens a saved template
 * by looking up its id, so it can only follow a save of that number. Data loads once and stays, so
 * each saved template gets its own number; T15 and T16 are reused only because they are never
 * saved.
 */
package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The general adjustment template (D2) as the shell runs it on the example's model MA: created,
 * edited, saved, enabled and disabled, opened again, given a new layout and closed; and the rules
 * of its lines (members, org scopes, amounts, formulas, group numbers) and of its save.
 */
class RptAdjustTemplateEditTest {

	private static final String EXAMPLES = "../examples/";

	@BeforeAll
	static void loadModel() throws Exception {
		// The template script runs after the model script; the test of taken numbers expects T0 to
		// exist already.
		run("sql " + EXAMPLES + "adjustments/model.sql", "sql " + EXAMPLES + "adjusttemplate/template.sql");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		// Each call starts a new Shell, so each call opens its page afresh and sees only what
		// earlier calls saved.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** The lines that open a new template of report adjustments with the number and name, then the rest. */
	private static String[] newTemplate(String number, String name, String... more) {
		List<String> lines = new ArrayList<>();
		// The name and number are put in quotes, so an empty name arrives as name="" and the save
		// rejects it.
		lines.add("open bcm_adjustpapertempedit kd.fi.bcm.formplugin.adjust.report.RptAdjustTemplateEditPlugin status=ADDNEW"
				+ " KEY_MODEL_ID=30 bussnesstype=\"BT05\" name=\"" + name + "\" number=\"" + number + "\" linkcreatetype=\"0\""
				+ " balancetype=\"1\" scenario=31902 templatecatalog=37002 multiplecurrency=\"0\" foreigncurrency=0 opentype=\"rpt\"");
		// Picks the audit-trail common member before any line is entered; the T21 case takes only
		// the first line to leave it unset.
		lines.add("set bcm_audittrialmembertree_audittrail 31502");
		lines.addAll(Arrays.asList(more));
		return lines.toArray(new String[0]);
	}

	private static DynamicObject template(String number) {
		return QueryServiceHelper.queryOne("bcm_papertemplate", "id,number,status,templatetype,bussnesstype,process.number",
				new QFilter("number", "=", number).toArray());
	}

	private static String open(String number) {
		// Needs a saved template of that number, since template gives null otherwise.
		return "open bcm_adjustpapertempedit kd.fi.bcm.formplugin.adjust.report.RptAdjustTemplateEditPlugin status=EDIT"
				+ " KEY_MODEL_ID=30 opentype=\"rpt\" template_id=" + template(number).getLong("id");
	}

	@Test
	void templateIsCreatedWithItsLinesSavedAndOpenedAgain() throws Exception {
		// Row 1 is account 1001, scope self, debit 100; row 2 is account 2001, scope self, formula
		// =BN() in column 8.
		String out = run(newTemplate("T11", "模板一", "spread set 1 3 \"1001\"", "spread set 1 2 \"self\"", "spread set 1 7 100",
				"spread set 2 3 \"2001\"", "spread set 2 2 \"self\"", "spread formula 2 8 =BN()", "click btn_save", "show"));
		assertTrue(out.contains("success: 保存成功。"), out);
		DynamicObject t = template("T11");
		assertEquals("0", t.getString("status"));
		assertEquals("1", t.getString("templatetype"));
		assertEquals("RAdj", t.getString("process.number"));
		// Five spreaddimensionentry rows are expected for T11.
		assertEquals(5, QueryServiceHelper.query("bcm_papertemplate", "spreaddimensionentry.number",
				new QFilter("number", "=", "T11").toArray()).size());

		out = run(open("T11"), "spread show");
		assertTrue(out.contains("{r=1, c=3, v=1001}"), out);
		assertTrue(out.contains("{r=1, c=7, v=100}"), out);
		assertTrue(out.contains("{r=2, c=8, v=null, f==BN()}"), out);
		// The stored scope self is shown as its display text when the template is reopened.
		assertTrue(out.contains("{r=1, c=2, v=本组织}"), out);
	}

	@Test
	void enableAndDisableChangeTheSavedStatusOnce() throws Exception {
		run(newTemplate("T12", "模板二", "spread set 1 3 \"1001\"", "spread set 1 2 \"self\"", "spread set 1 7 5", "click btn_save"));
		// The second enable finds the template enabled already and only gives a tip.
		String out = run(open("T12"), "click btn_enable", "click btn_enable", "show");
		assertEquals("1", template("T12").getString("status"));
		assertTrue(out.contains("success: 启用成功。"), out);
		assertTrue(out.contains("tip: 状态已启用，无需再启用。"), out);
		out = run(open("T12"), "click btn_disable", "show");
		assertEquals("0", template("T12").getString("status"));
		assertTrue(out.contains("success: 禁用成功。"), out);
		// An unsaved edit blocks enable, so the status stays "0".
		out = run(open("T12"), "spread set 1 7 6", "click btn_enable", "show");
		assertTrue(out.contains("tip: 底稿发生了变化，需先保存。"), out);
		assertEquals("0", template("T12").getString("status"));
	}

	@Test
	void saveRefusesATakenNumberAnEmptyNameAndABadNumber() throws Exception {
		assertTrue(run(newTemplate("T0", "重复", "click btn_save")).contains("编码已存在。"));
		assertTrue(run(newTemplate("T13", "", "click btn_save", "show")).contains("tip: 请填写“名称”。"));
		// A number starting with a dot is refused, so neither T13 nor .T14 is stored.
		assertTrue(run(newTemplate(".T14", "点开头", "click btn_save", "show")).contains("模板编码不可包含"));
		assertNull(template("T13"));
		assertNull(template(".T14"));
	}

	@Test
	void linesTakeMembersScopesAmountsAndGroupNumbersByTheirRules() throws Exception {
		String out = run(newTemplate("T15", "模板五", "spread set 1 3 \"9999\""));
		assertTrue(out.contains("Account 下的维度成员 9999 无法解析。"), out);
		// Typing the dimension name Account is expected to turn into member 1001, printed with a
		// trailing space.
		out = run(newTemplate("T15", "模板五", "spread set 1 3 \"Account\"", "spread show"));
		assertTrue(out.contains("{r=1, c=3, v=1001 }"), out);
		out = run(newTemplate("T15", "模板五", "spread set 1 3 \"9001\""));
		assertTrue(out.contains("9001是文本成员，不可生成数据。"), out);
		// xyz is no scope, so row 2 column 2 stays empty; abc in an amount cell gives a tip; the
		// group number 007 becomes 7.
		out = run(newTemplate("T15", "模板五", "spread set 1 2 \"self\"", "spread set 2 2 \"xyz\"", "spread set 1 7 abc",
				"spread set 1 0 007", "spread show", "show"));
		assertTrue(out.contains("{r=1, c=2, v=本组织}"), out);
		assertFalse(out.contains("\n  {r=2, c=2,"), out);
		assertTrue(out.contains("tip: 请填入合法的数值。"), out);
		assertTrue(out.contains("{r=1, c=0, v=7}"), out);
		// 1234567 is refused as a group number.
		out = run(newTemplate("T15", "模板五", "spread set 1 0 1234567"));
		assertTrue(out.contains("分组号不符合要求"), out);
	}

	@Test
	void aCommonDimensionTakesTheDetailMemberOfAParentPicked() throws Exception {
		// Picking member 31501 for the audit trail is expected to end at 31502 ATNone.
		String out = run(newTemplate("T19", "模板九", "set bcm_audittrialmembertree_audittrail 31501", "show"));
		assertTrue(out.contains("bcm_audittrialmembertree_audittrail = 31502 ATNone"), out);
		assertTrue(out.contains("bcm_processmembertree_process = 31303 RAdj"), out);
	}

	/** The mended account filter of the lookup: a calculated account (6999) is not offered. */
	@Test
	void theAccountLookupOffersNoCalculatedAccount() throws Exception {
		// The lookup for 6 in the account column returns only 6001.
		String out = run(newTemplate("T18", "模板八", "spread lookup 1 3 6", "show"));
		assertTrue(out.contains("setLookupData[{r=1, c=3, data=[[31204, 6001, 营业收入]]}]"), out);
		assertFalse(out.contains("6999"), out);
	}

	@Test
	void formulasGoOnOneSideOnlyAndABalanceLineIsBn() throws Exception {
		// After 50 is typed as the credit, a formula on the debit side empties the credit, and
		// =BN()+1 is shown as =BN().
		String out = run(newTemplate("T16", "模板六", "spread set 1 8 50", "spread formula 1 7 =BN()+1", "spread show"));
		assertTrue(out.contains("{r=1, c=7, v=null, f==BN()}"), out);
		assertFalse(out.contains("{r=1, c=8"), out);
		// =BN() in the account column is refused with a message and the cell is emptied.
		out = run(newTemplate("T16", "模板六", "spread formula 1 3 =BN()", "spread show"));
		assertTrue(out.contains("公式=BN()不合法解析失败已自动清空"), out);
		assertFalse(out.contains("{r=1, c=3"), out);
		// On a cell with no formula the panel opens bcm_formulapicker, and the picked formula is
		// written into the cell.
		out = run(newTemplate("T16", "模板六", "spread select 1 8", "spread formulapanel 1 8",
				"show", "answer child selectFormula \"=ACCT(\\\"1001\\\",\\\"Y\\\")\"", "spread show"));
		assertTrue(out.contains("formId=bcm_formulapicker"), out);
		assertTrue(out.contains("{r=1, c=8, v=null, f==ACCT(\"1001\",\"Y\")}"), out);
		// a cell with a fetch formula opens the formula's own guide page with the formula
		out = run(newTemplate("T16", "模板六", "spread formula 1 8 =ACCT(\"1001\",\"Y\")", "spread select 1 8",
				"spread formulapanel 1 8", "show"));
		assertTrue(out.contains("formId=bcm_formula_acct"), out);
		// The guide page gets the formula in lower case.
		assertTrue(out.contains("formula==acct(\"1001\",\"Y\")"), out);
	}

	@Test
	void groupsAreNumberedAndTheUngroupedLinesGetTheNextOnSave() throws Exception {
		// Rows 1 to 3 get accounts and amounts; only rows 1 and 2 are selected and grouped, and
		// the save then gives row 3 the next group number, 2.
		run(newTemplate("T17", "模板七", "spread set 1 3 \"1001\"", "spread set 1 2 \"self\"", "spread set 1 7 1",
				"spread set 2 3 \"2001\"", "spread set 2 2 \"self\"", "spread set 2 8 1", "spread set 3 3 \"6001\"",
				"spread set 3 2 \"self\"", "spread set 3 8 2", "spread select 1 0 2 1", "click btn_group", "click btn_save"));
		String out = run(open("T17"), "spread show");
		assertTrue(out.contains("{r=1, c=0, v=1}") && out.contains("{r=2, c=0, v=1}") && out.contains("{r=3, c=0, v=2}"), out);
		// Clearing all groups removes the numbers and reports completion.
		out = run(open("T17"), "click btn_clearallgroup", "spread show", "show");
		assertFalse(out.contains("{r=1, c=0, v=1}"), out);
		assertTrue(out.contains("success: 清除分组完成。"), out);
	}

	@Test
	void aNewLayoutCarriesTheLinesOverAndClosingAsksToSave() throws Exception {
		// T1 puts change type CT02 in column 4 of its line, the column the new layout turns into a
		// common dimension.
		run(newTemplate("T1", "模板", "spread set 1 3 \"1001\"", "spread set 1 2 \"self\"", "spread set 1 4 \"CT02\"",
				"spread set 1 7 100", "click btn_save"));
		// The layout from layout.js answers the dim_setting child: column 4 becomes the
		// counterparty org, the amount moves to column 6 and change type becomes a common
		// dimension set to CT01. Closing asks to save and is answered Yes.
		String out = run(open("T1"), "js " + EXAMPLES + "adjusttemplate/layout.js layout", "click btn_layout", "show",
				"answer child dim_setting $layout", "spread show", "show", "close", "answer confirm save_comfirm Yes");
		assertTrue(out.contains("formId=bcm_adjust_layout"), out);
		assertTrue(out.contains("{r=0, c=4, v=往来组织}"), out);
		assertTrue(out.contains("{r=1, c=3, v=1001}") && out.contains("{r=1, c=6, v=100}"), out);
		assertTrue(out.contains("bcm_changetypemembertree_changetype = 31402 CT01"), out);
		assertTrue(out.contains("close cancelled"), out);
		DynamicObject common = QueryServiceHelper.queryOne("bcm_papertemplate", "commdimensionentry.memberid",
				new QFilter("number", "=", "T1").and("commdimensionentry.number", "=", "bcm_changetypemembertree").toArray());
		assertNotNull(common);
		assertEquals(31402L, common.getLong("commdimensionentry.memberid"));
	}

	/**
	 * The entry page shown in the template's page returns entries (message returnEntry, played by
	 * the shell's message action): they go below the selected line with their members and the
	 * default org scope; an empty answer and a common dimension without a member insert nothing.
	 */
	@Test
	void entriesReturnedByTheEntryPageAreInsertedBelowTheSelectedLine() throws Exception {
		// T20's row 1 holds account 6001, scope self and debit 9.
		run(newTemplate("T20", "模板廿", "spread set 1 3 \"6001\"", "spread set 1 2 \"self\"", "spread set 1 7 9", "click btn_save"));
		// Selecting row 1 sets where returnentry.js inserts its lines (rows 2 and 3);
		// returnnone.js then gives the no-value tip.
		String out = run(open("T20"), "spread select 1 3", "message " + EXAMPLES + "adjusttemplate/returnentry.js", "spread show",
				"message " + EXAMPLES + "adjusttemplate/returnnone.js", "show");
		assertTrue(out.contains("{r=1, c=3, v=6001}"), out);
		assertTrue(out.contains("{r=2, c=1, v=收回借款}") && out.contains("{r=2, c=3, v=1001 }") && out.contains("{r=2, c=7, v=60}"), out);
		assertTrue(out.contains("{r=3, c=2, v=本组织}") && out.contains("{r=3, c=3, v=2001 }") && out.contains("{r=3, c=8, v=60}"), out);
		assertTrue(out.contains("tip: 没有填写任何值。"), out);
		// Only the opening line runs, so no audit-trail member is set and the returned entries are
		// refused with no line added.
		out = run(newTemplate("T21", "模板廿一")[0], "message " + EXAMPLES + "adjusttemplate/returnentry.js", "spread show", "show");
		assertTrue(out.contains("tip: 请先给通用维度 审计线索 选择成员。"), out);
		assertFalse(out.contains("\n  {r=1, c="), out);
	}
}
