/*
 * Drives three template dialogs through the shell on a model loaded once from the example SQL
 * scripts, and checks the text the shell prints back. Each test joins one of the open-form
 * commands with user steps (show, set, click, answer, f7), runs them in a fresh shell and looks
 * for field values, dialog messages and the value a form returns. The import test also reads the
 * saved templates back through the query service. All tests share the loaded database, so rows the
 * import writes stay for the tests after it.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The work-paper template dialogs (job G4) on the example's model INV: the layout of a template,
 * a relation added to a paper, and the import of elimination templates from JSON.
 */
class InvSheetFormsTest {

	/**
	 * Relative to the working directory of the test run, and joined with the script and data paths
	 * below.
	 */
	private static final String EXAMPLES = "../examples/";
	/**
	 * Ends with "templateId=" so a test appends the template to open, e.g. RANK + "61602" for a
	 * new layout and RANK + "61601" for one that already has papers.
	 */
	private static final String RANK = "open bcm_invsheetrank kd.fi.bcm.formplugin.invest.sheet.InvSheetRankPlugin KEY_MODEL_ID=60 templateId=";
	/**
	 * Fixes the model, scenario, year, period, merge node and template sent to the relation
	 * dialog; the f7 lists asserted below depend on these ids.
	 */
	private static final String ADD = "open bcm_invsheetrelationadd kd.fi.bcm.formplugin.invest.sheet.InvSheetRelationAddPlugin model=60 "
			+ "scenario=6602 year=6402 period=6502 unitorg=6702 templateId=61601 KEY_MODEL_ID=60";
	/**
	 * Opens the import under catalog 61501, which the import test later expects as the catalog of
	 * the saved T07.
	 */
	private static final String IMPORT = "open bcm_invtmplimport kd.fi.bcm.formplugin.invest.sheet.InvTmplImportPlugin KEY_MODEL_ID=60 "
			+ "templatecatalog=61501 KEY_SCENARIO_ID=6602";

	/**
	 * Runs once before all tests, model script first and then the investment data, in the order
	 * listed.
	 */
	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "investment/model.sql", "sql " + EXAMPLES + "investment/invest.sql");
	}

	/**
	 * Each call gets its own shell and buffer, so the returned text holds only this call's output.
	 * The stream is autoflushed and read back as UTF-8 so the Chinese messages compare as written.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	@Test
	void aNewLayoutTakesTheDefaultsAndGoesBackToTheTemplate() throws Exception {
		// A new layout shows the defaults (spreadtype 1, model 61701, relation type 61002); after
		// spreadtype is set to 2 the confirm returns the changed spreadtype with those defaults.
		String out = run(RANK + "61602", "show", "set spreadtype 2", "click btn_confirm");
		assertTrue(out.contains("spreadtype = 1") && out.contains("extendsmodel = 61701") && out.contains("invrelationtype = [61002 2]"), out);
		// Only the first order row is selected, and model 61703 is not shown anywhere.
		assertTrue(out.contains("orderList (EntryGrid): selected=[0]") && !out.contains("61703"), out);
		assertTrue(out.contains("bcm_invsheetrank returned: {floatfieldorder={\"A\":true,\"B\":false,\"C\":false}, spreadtype=2, "
				+ "invrelationtype=[61002 2], extdimid=61701}"), out);
	}

	@Test
	void aTemplateWithPapersKeepsItsExtensionModel() throws Exception {
		// On a template with papers the changed extension model is confirmed through two dialogs,
		// and the second show must still print the old model 61701.
		String out = run(RANK + "61601", "show", "set extendsmodel 61702", "click btn_confirm", "answer confirm perOrSave Yes",
				"answer confirm cannotChange OK", "show");
		// Pieces after each "> show": shows[1] follows the first show and shows[2] the second;
		// shows[0] is the text before them.
		String[] shows = out.split("> show");
		assertTrue(shows[1].contains("| 投资单位 | B") && shows[1].contains("selected=[0, 2]"), shows[1]);
		assertTrue(out.contains("模板已生成底稿，不能修改拓展维模型和持股比例类型！ | 情景Actual、财年FY2021、期间M01、合并节点G01、底稿P001"), out);
		assertTrue(shows[2].contains("extendsmodel = 61701"), shows[2]);
		// No returned value means the dialog stayed open after the refused change.
		assertFalse(out.contains("returned"), out);
		// the same layout is taken again without asking when nothing that papers depend on changes
		out = run(RANK + "61601", "set spreadtype 2", "click btn_confirm", "answer confirm perOrSave Yes");
		// This template keeps its own field order (B, A, C with C on), unlike the new layout's
		// default A on, B and C off.
		assertTrue(out.contains("bcm_invsheetrank returned: {floatfieldorder={\"B\":true,\"A\":false,\"C\":true}, spreadtype=2"), out);
	}

	@Test
	void aRelationIsPickedAmongTheLeavesBelowTheMergeNode() throws Exception {
		// The f7 steps print each picker's rows; a first OK with only the share company set is
		// expected to print the expiry error, then OK with all three fields returns the relation.
		String out = run(ADD, "f7 sharecompany", "f7 investcompany", "f7 relationtype", "set sharecompany 6803", "click btn_ok", "show",
				"set investcompany 6705", "set relationtype 61002", "click btn_ok");
		assertTrue(out.contains("bcm_icmembertree rows: [6803, 6804, 6805, 6806, 6807]"), out);
		assertTrue(out.contains("bcm_entitymembertree rows: [6703, 6704, 6705, 6706]"), out);
		assertTrue(out.contains("bcm_invrelatype rows: [61002]"), out);
		assertTrue(out.contains("error: 数据已过期，请重新选择！"), out);
		assertTrue(out.contains("returned: {relationtype=61002 2, investcompany=6705, sharecompany=6803}"), out);
	}

	@Test
	void templatesAreImportedFromJsonAndTheUserToldWhatFailed() throws Exception {
		String out = run(IMPORT, "click btnok", "click attachmentpanelap {\"file\":\"" + EXAMPLES + "investment/templates.json\"}",
				"click btnok");
		// The first btnok runs before any file is attached, so the import refuses with a business
		// exception.
		assertTrue(out.contains("! KDBizException: 请先上传导入数据。"), out);
		// Two templates are saved and two refused; each refusal is reported as code-version, a
		// colon and the reason.
		assertTrue(out.contains("部分模板导入成功。 | 成功个数：2 失败个数：2"), out);
		assertTrue(out.contains("编码为[T08]的模板导入成功，但需要维护版本的生效日期"), out);
		assertTrue(out.contains("T02-V1：模板T02已启用，不能覆盖。") && out.contains("T09-V1：第2行account成员X100不存在。"), out);
		// Reads the saved T07 back, with its catalog, base relation type and the account number of
		// its entry rows.
		DynamicObject t07 = QueryServiceHelper.queryOne("bcm_invelimtemplate", "templatecatalog,invrelatypebase,process.number,"
				+ "invelimtplentry.account.number", new QFilter("billno", "=", "T07").toArray());
		assertEquals(61501L, t07.getLong("templatecatalog"));
		assertEquals(61002L, t07.getLong("invrelatypebase"));
		assertEquals("LTI", t07.getString("invelimtplentry.account.number"));
		// T09 failed on a missing account member, so no row may exist for it.
		assertFalse(QueryServiceHelper.exists("bcm_invelimtemplate", new QFilter("billno", "=", "T09").toArray()));
		// An attachment given by URL with type xlsx is refused with the file-format message.
		assertTrue(run(IMPORT, "click attachmentpanelap {\"url\":\"http://localhost/x.xlsx?id=1\",\"type\":\"xlsx\"}", "click btnok")
				.contains("文件格式不正确或已损坏，请检查。"));
	}
}
