/*
 * Runs the investment work paper on paper P001 through fresh shells. It checks the printed spread
 * cells and messages, and the extension data, elimination entries, link rows and rule runs stored.
 * loadModel loads three example scripts once and keeps the update statement for paper 61801 from
 * paper.sql. resetPaper runs before each test: it empties the extension, adjustment, link and
 * rule-run tables, reapplies that update and resets the metadata, so no test sees another's saves.
 * paper puts the two js lines and the open command before every session's lines. Tests that alter
 * template or rule rows set them back afterwards.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The investment work paper (job G5) as the example runs it on the paper P001 of model INV, and the
 * rules of its open, save, formulas, elimination entries, relation units, rules, links and edits.
 * Every test starts from the paper as the example's data makes it.
 */
class InvLimSheetPluginTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * reportpostman takes $POSTMAN, the name that paper's first js line is given.
	 */
	private static final String OPEN = "open bcm_invlimsheet kd.fi.bcm.formplugin.invest.sheet.InvLimSheetPlugin "
			+ "reportpostman=$POSTMAN KEY_MODEL_ID=60";
	private static final String ADD = "open bcm_invsheetrelationadd kd.fi.bcm.formplugin.invest.sheet.InvSheetRelationAddPlugin";
	/**
	 * The statement that puts paper 61801 back as the example makes it; filled once in loadModel.
	 */
	private static String paperUpdate;

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "investment/model.sql", "sql " + EXAMPLES + "investment/invest.sql",
				"sql " + EXAMPLES + "investpaper/paper.sql");
		String sql = new String(Files.readAllBytes(Paths.get(EXAMPLES + "investpaper/paper.sql")), StandardCharsets.UTF_8);
		int start = sql.indexOf("update t_bcm_invlimsheetentity");
		// Cuts from the first update of t_bcm_invlimsheetentity through "where fid = 61801",
		// leaving out the semicolon, so DB.execute receives that single statement.
		paperUpdate = sql.substring(start, sql.indexOf("where fid = 61801;", start) + "where fid = 61801".length());
	}

	/** The paper as the example's data makes it: no extension data, entries or rule runs yet. */
	@BeforeEach
	void resetPaper() {
		// Every row of these tables is deleted, so counts such as two entries or one rule run hold
		// within each test.
		for (String table : new String[] { "t_bcm_invextdata", "t_bcm_rptadjust", "t_bcm_rptadjustdata",
				"t_bcm_linkadjust_mapping", "t_bcm_brexecuteinfoentity" }) {
			DB.execute(null, "delete from " + table);
		}
		DB.execute(null, paperUpdate);
		// Called after each direct SQL change in this class, before the forms read the rows again.
		EntityStore.resetMetadata();
	}

	private static String run(String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** Runs the lines on the opened paper. */
	private static String paper(String... lines) throws Exception {
		// Three fixed lines come first, so the caller's lines are copied in from index 3.
		String[] all = new String[lines.length + 3];
		all[0] = "js " + EXAMPLES + "investpaper/postman.js POSTMAN";
		all[1] = "js " + EXAMPLES + "investpaper/member.js S01";
		all[2] = OPEN;
		System.arraycopy(lines, 0, all, 3, lines.length);
		return run(all);
	}

	private static Map<String, BigDecimal> extData() {
		Map<String, BigDecimal> values = new HashMap<>();
		// Keys are investee and field number, as in S01:E_COST; a later row with the same key
		// overwrites an earlier one.
		for (DynamicObject row : QueryServiceHelper.query("bcm_invextdata", "extfield.number,investee,numext", new QFilter[0])) {
			values.put(row.getString("investee") + ":" + row.getString("extfield.number"), row.getBigDecimal("numext"));
		}
		return values;
	}

	@Test
	void openRunsTheOpenRulesAndShowsTheLabels() throws Exception {
		// Opening runs rule R12 once with status 1 and reports the paper as not upgraded.
		String out = paper("spread show", "show");
		assertTrue(out.contains("v=E_COST 投资成本") && out.contains("v=H01 控股公司") && out.contains("v=直接持股"), out);
		assertTrue(out.contains("底稿未升级"), out);
		DynamicObjectCollection runs = QueryServiceHelper.query("bcm_brexecuteinfoentity", "bizrule.number,execstatus", new QFilter[0]);
		assertEquals(1, runs.size());
		assertEquals("R12", runs.get(0).getString("bizrule.number"));
		assertEquals("1", runs.get(0).getString("execstatus"));
	}

	@Test
	void upgradeSavesTheValuesOnceAndRefreshShowsThem() throws Exception {
		// The first upgrade saves the values, the second reports that no upgrade is needed, and
		// refresh shows the stored values.
		String out = paper("click btn_upgrade", "click btn_upgrade", "click btn_refresh", "show");
		assertTrue(out.contains("底稿保存拓展维模型数据升级完成。") && out.contains("无需再升级"), out);
		Map<String, BigDecimal> values = extData();
		assertEquals(0, new BigDecimal("100").compareTo(values.get("S01:E_COST")));
		assertEquals(0, new BigDecimal("150").compareTo(values.get("S02:E_EQUITY")));
		// The date field is stored in dateext, with textext left null.
		DynamicObject date = QueryServiceHelper.queryOne("bcm_invextdata", "dateext,textext",
				new QFilter("extfield.number", "=", "E_DATE").toArray());
		assertTrue(date.getDate("dateext") != null && date.get("textext") == null);
		// Refresh shows the stored date in row 9, column 1.
		assertTrue(out.contains("{r=9, v=2021-01-05, c=1}"), out);
		// the paper keeps its mark: opened again it needs no upgrade
		String again = paper("show");
		assertFalse(again.contains("底稿未升级"), again);
	}

	@Test
	void fetchWorksOutTheFormulasByTheUnitsRatios() throws Exception {
		// Fetch puts 80 and 60 into the RATIO cells and works out the formulas built on them, as
		// the expected cell values show. It also sets the paper's from field to 1.
		String out = paper("click btn_access", "spread show", "show");
		assertTrue(out.contains("{r=6, c=1, v=80, f==RATIO()}") && out.contains("{r=6, c=2, v=60, f==RATIO()}"), out);
		assertTrue(out.contains("{r=7, c=1, v=160, f==B6*B7/100}") && out.contains("{r=8, c=2, v=60, f==C6-C8}"), out);
		assertTrue(out.contains("执行取数成功。"), out);
		assertEquals("1", QueryServiceHelper.queryOne("bcm_invlimsheetentity", "from", new QFilter("id", "=", 61801L).toArray())
				.getString("from"));
	}

	@Test
	void editsAreTypeCheckedAndTheSaveKeepsThemAsExtensionData() throws Exception {
		// 120 is accepted in cell (4,1). 'abc' in the date cell (9,1) is rejected and sent back to
		// the client as null. After the save, S01 has cost 120 and no date or note rows.
		String out = paper("click btn_upgrade", "spread set 4 1 120", "spread set 9 1 abc", "spread set 10 1 12",
				"spread show", "click btn_save", "show");
		assertTrue(out.contains("{r=4, c=1, v=120}") && !out.contains("{r=9, c=1, v=abc}"), out);
		assertTrue(out.contains("report.updateValue[[{r=9, c=1, v=null}]]"), out);
		assertTrue(out.contains("保存成功。"), out);
		Map<String, BigDecimal> values = extData();
		assertEquals(0, new BigDecimal("120").compareTo(values.get("S01:E_COST")));
		assertFalse(values.containsKey("S01:E_DATE"));
		assertFalse(values.containsKey("S01:E_NOTE"));
	}

	@Test
	void valuesOfMembersTheModelNoLongerHasAreClearedOnSave() throws Exception {
		// Removes model field 63017, so E_NOTE is no longer a member; the finally block inserts
		// the row again with the same values.
		DB.execute(null, "delete from t_bcm_extmodelfield where fid = 63017");
		EntityStore.resetMetadata();
		try {
			String out = paper("click btn_upgrade", "spread set 10 2 备注二", "click btn_save",
					"answer confirm delete_spread_data_callback Yes", "spread show", "show");
			assertTrue(out.contains("当前模板引用模型已不包含E_NOTE成员，是否清除该数据？"), out);
			assertFalse(out.contains("v=备注二") || out.contains("v=首次投资"), out);
			assertTrue(out.contains("保存成功。"), out);
		} finally {
			DB.execute(null, "insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (63017, 61701, 63007, 7)");
			EntityStore.resetMetadata();
		}
	}

	@Test
	void deletedUnitsKeepTheirDataOnlyWhenAnotherTemplateSharesTheModelAndTheUserSaysNo() throws Exception {
		// Template 61602 is pointed at extension model 61701 as well, so removing a unit prompts
		// about data another template shares; the finally block puts 0 back.
		DB.execute(null, "update t_bcm_papertemplate set fextdimid = 61701 where fid = 61602");
		EntityStore.resetMetadata();
		try {
			paper("click btn_upgrade");
			// The callback name contains a full-width underscore. Answering No keeps the removed
			// column's data for both S01 and S02.
			String out = paper("spread removecol 2", "click btn_save", "answer confirm delete_confirm＿callback No", "show");
			assertTrue(out.contains("该模板对应拓展维模型被其他模板引用，是否清除底稿相关拓展数据？"), out);
			assertTrue(out.contains("保存成功。"), out);
			assertTrue(extData().containsKey("S01:E_COST") && extData().containsKey("S02:E_COST"));
			// Starts over between the two halves, as the BeforeEach method would.
			resetPaper();
			paper("click btn_upgrade");
			// Answering Yes clears S02, the removed column's investee, and leaves S01.
			paper("spread removecol 2", "click btn_save", "answer confirm delete_confirm＿callback Yes");
			assertTrue(extData().containsKey("S01:E_COST"));
			assertFalse(extData().containsKey("S02:E_COST"));
		} finally {
			DB.execute(null, "update t_bcm_papertemplate set fextdimid = 0 where fid = 61602");
			EntityStore.resetMetadata();
		}
	}

	@Test
	void saveIsRefusedForARepeatedRelationUnit() throws Exception {
		// Adds a unit for shareholder 6803, H01, and investee 6704 with type 61002. The expected
		// refusal shows that this unit repeats one already on the paper.
		String out = paper("click btn_addinvrel", ADD, "set sharecompany 6803", "set investcompany 6704",
				"set relationtype 61002", "click btn_ok", "click btn_save", "show");
		assertTrue(out.contains("投资关系有重复，无法进行保存操作。"), out);
		assertFalse(out.contains("保存成功。"), out);
	}

	@Test
	void generateMakesBalancedEntriesLinkedToTheCellsAndReplacesThem() throws Exception {
		// Generate runs twice; the second run replaces the first's entries, so two remain.
		String out = paper("click btn_upgrade", "click btn_access", "click btn_generate", "click btn_generate", "show");
		assertTrue(out.contains("生成2个抵销分录"), out);
		DynamicObjectCollection adjusts = QueryServiceHelper.query("bcm_rptadjust", "id,number,sourcetype,checkrecord", new QFilter[0]);
		assertEquals(2, adjusts.size());
		for (DynamicObject adjust : adjusts) {
			// Each entry has source type 5 and check record 63041, and its debits must equal its
			// credits.
			assertEquals("5", adjust.getString("sourcetype"));
			assertEquals(63041L, adjust.getLong("checkrecord"));
			BigDecimal debit = BigDecimal.ZERO;
			BigDecimal credit = BigDecimal.ZERO;
			for (DynamicObject line : QueryServiceHelper.query("bcm_rptadjustdata", "debit,credit",
					new QFilter("adjust", "=", adjust.getLong("id")).toArray())) {
				debit = debit.add(line.getBigDecimal("debit"));
				credit = credit.add(line.getBigDecimal("credit"));
			}
			assertEquals(0, debit.compareTo(credit), adjust.getString("number"));
		}
		// S01: equity 200 against cost 100, minority 40 and the balance 60 (bn)
		assertTrue(QueryServiceHelper.exists("bcm_rptadjustdata", new QFilter[] { new QFilter("adjust.number", "=", "PE01-H01-S01"),
				new QFilter("account.number", "=", "LTI"), new QFilter("credit", "=", new BigDecimal("60")) }));
		// Six link rows of biz type 1 tie the entries to cells, and the paper's from field becomes
		// 2.
		assertEquals(6, QueryServiceHelper.query("bcm_linkadjust_mapping", "id", new QFilter("biztype", "=", "1").toArray()).size());
		assertEquals("2", QueryServiceHelper.queryOne("bcm_invlimsheetentity", "from", new QFilter("id", "=", 61801L).toArray())
				.getString("from"));
	}

	@Test
	void generateLeavesSubmittedEntriesAndSaysSo() throws Exception {
		// A first session makes the entries. Entry PE01-H01-S02 then gets status '3', which the
		// expected message reports as submitted.
		paper("click btn_upgrade", "click btn_generate");
		DB.execute(null, "update t_bcm_rptadjust set fstatus = '3' where fnumber = 'PE01-H01-S02'");
		EntityStore.resetMetadata();
		String out = paper("click btn_generate", "show");
		assertTrue(out.contains("抵销分录【PE01-H01-S02】已提交，不能重新生成。"), out);
		// Still two entries: the submitted one is left as it was.
		assertEquals(2, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[0]).size());
	}

	@Test
	void aRelationUnitIsAddedAtTheEndUnlessAPartyIsNoLegalPerson() throws Exception {
		// Investee 6706 is added as column 3, showing S02 and the type label, with formula
		// D6*D7/100 and no value yet. Investee 6705 with type 61006 is refused because a party is
		// not a legal person.
		String out = paper("click btn_addinvrel", ADD, "set sharecompany 6803", "set investcompany 6706", "set relationtype 61002",
				"click btn_ok", "click btn_addinvrel", ADD, "set sharecompany 6803", "set investcompany 6705",
				"set relationtype 61006", "click btn_ok", "spread show", "show");
		assertTrue(out.contains("投资单位或被投资单位为非独立法人，请重新选择！"), out);
		assertTrue(out.contains("{r=2, c=3, v=S02 子公司二}") && out.contains("{r=3, c=3, v=增资}"), out);
		assertTrue(out.contains("{r=7, c=3, v=null, f==D6*D7/100}"), out);
	}

	@Test
	void rulesRunByHandWriteTheCubeAndFailuresAreNamed() throws Exception {
		// The manual rules write LTI on AT01 with 160 into the cube.
		String out = paper("click btn_execrule", "cube INV", "show");
		assertTrue(out.contains("执行规则成功！"), out);
		assertTrue(out.contains("Account:LTI,AuditTrail:AT01") && out.contains("FMONEY=160"), out);
		// Rule 63051 is given content with an unknown value, so the run reports R11 as failed.
		DB.execute(null, "update t_bcm_bizruleentity set fcontent = 'save(''A@LTI'', unknownValue)' where fid = 63051");
		EntityStore.resetMetadata();
		out = paper("click btn_execrule", "show");
		assertTrue(out.contains("规则【R11】执行失败"), out);
		// Entry 61601 is set to run on open, so the manual run finds no rules.
		DB.execute(null, "update t_bcm_papertemplate_ruleentry set fexectype = 'execwhenopen' where fid = 61601");
		EntityStore.resetMetadata();
		out = paper("click btn_execrule", "show");
		assertTrue(out.contains("当前模板分配规则为空，请检查相关配置。"), out);
		// Puts the rule entries and the content of rule 63051 back for later tests, since
		// resetPaper does not touch these tables.
		DB.execute(null, "update t_bcm_papertemplate_ruleentry set fexectype = 'manual' where fentryid in (63061, 63062)");
		DB.execute(null, "update t_bcm_papertemplate_ruleentry set fexectype = 'execwhenopen' where fentryid = 63063");
		DB.execute(null, "update t_bcm_bizruleentity set fcontent = 'runs(\"v(''A@LTI,I@S01,MC@H01,AT@AT01,CT@CT01,DS@Actual,"
				+ "MG@PRCGAAP,PD@PD01'')=160\")' where fid = 63051");
		EntityStore.resetMetadata();
	}

	@Test
	void aValueCellLinksToItsEntries() throws Exception {
		// Cell (4,1) links to entry PE01-H01-S01. Cell (0,1) lies outside the data area. The wider
		// selection gets the single-cell message.
		String out = paper("click btn_upgrade", "click btn_generate", "spread select 4 1", "click btn_linkadjust",
				"spread select 0 1", "click btn_linkadjust", "spread select 4 1 2 1", "click btn_linkadjust", "show");
		long s01 = QueryServiceHelper.queryOne("bcm_rptadjust", "id", new QFilter("number", "=", "PE01-H01-S01").toArray()).getLong("id");
		assertTrue(out.contains("formId=bcm_rptadjust_list") && out.contains("adjustIds=[" + s01 + "]"), out);
		assertTrue(out.contains("请先选择数据区域内有效的单元格再联查。"), out);
		assertTrue(out.contains("请先选择数据区域内单个单元格再联查。"), out);
	}

	@Test
	void theFormulaViewGetsTheSheet() throws Exception {
		// The formula view opens with org 6702 and the sheet's RATIO formula.
		String out = paper("click bar_formulaview", "show");
		assertTrue(out.contains("formId=bcm_sheetformula_view") && out.contains("orgid=6702") && out.contains("=RATIO()"), out);
	}

	@Test
	void pickersFillCellsAndDeletesKeepTheDefaultLines() throws Exception {
		// The cell picker puts S01 into (2,2), and the lookup on H0 offers H01. Removing column 0,
		// two columns at once or row 0 is refused. Removing column 2 takes its 60 away, while
		// column 1 keeps 100.
		String out = paper("spread select 2 2", "spread f7 2 2", "answer child cellF7 $S01", "spread lookup 1 2 H0",
				"spread removecol 0", "spread removecol 1 2", "spread removerow 0", "spread removecol 2", "spread show", "show");
		assertTrue(out.contains("report.updateValue[[{r=2, c=2, v=S01 子公司一}]]"), out);
		assertTrue(out.contains("items=[{id=6803, number=H01, name=控股公司}]"), out);
		assertTrue(out.contains("默认模板列，不可删除!") && out.contains("请选择单列删除！") && out.contains("默认表头，不可删除!"), out);
		assertFalse(out.contains("{r=4, c=2, v=60}"), out);
		assertTrue(out.contains("{r=4, c=1, v=100}"), out);
	}

	@Test
	void aFilterChangeShowsThePaperOfTheNewMembersWhereThereIsOne() throws Exception {
		// Period 6503, M02, is not open for G01, so the save is refused. Scenario 6603 has no
		// paper, so the filter shows Actual again.
		String out = paper("set bcm_periodmembertree 6503", "click btn_save", "set bcm_scenemembertree 6603", "show");
		assertTrue(out.contains("bcm_periodmembertree = 6503 M02") && out.contains("bcm_scenemembertree = 6602 Actual"), out);
		assertTrue(out.contains("组织【G01】当前期间数据期间未开启，不能操作底稿。"), out);
		assertTrue(out.contains("所选维度下没有该模板的底稿。"), out);
		assertFalse(out.contains("保存成功。"), out);
	}

	@Test
	void eachPaperHasItsTab() throws Exception {
		// 999 typed on paper 61801 stays with its tab: tab 63101 shows its own 100, and switching
		// back shows 999 again.
		String out = paper("spread set 4 1 999", "click reporttab tab_63101", "spread show", "click reporttab tab_61801", "spread show");
		// Split on the echoed tab clicks, so each part holds the spread shown after one switch.
		String[] shows = out.split("> click reporttab");
		assertTrue(shows[1].contains("{r=4, c=1, v=100}"), shows[1]);
		assertTrue(shows[2].contains("{r=4, c=1, v=999}"), shows[2]);
	}
}
