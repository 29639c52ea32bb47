/*
 * Runs the analysis forms through the shell on model FA01, then checks what they print and what
 * they return. loadModel reads the example script analysis.txt, loads four SQL files, inserts the
 * FA01 model row through the basedata route and replays the script's cube lines. open then takes
 * each form's opening line from the same script, so loadModel must run first. returned pulls the
 * JSON a form gave back out of the shell text.
 */
package kd.fi.bcm.formplugin.faranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * J1, analysis, as the shell runs it on the example's model FA01 (the forms opened with the
 * example's designs): preview parameters, my analysis saved and viewed, a theme board, the module
 * and designer previews, a card's individual settings; the checks they make.
 */
class AnalysisJobsTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * Set once in loadModel and read by open in every test.
	 */
	private static List<String> script;

	@BeforeAll
	static void loadModel() throws Exception {
		script = Files.readAllLines(Paths.get(EXAMPLES + "analysis.txt"), StandardCharsets.UTF_8);
		run("sql " + EXAMPLES + "analysis/model.sql", "sql " + EXAMPLES + "analysis/disclosure.sql",
				"sql " + EXAMPLES + "analysis/templates.sql", "sql " + EXAMPLES + "analysis/analysis.sql");
		DB.execute(DBRoute.basedata, "insert into t_fidm_model (fid, fnumber, fname, fmodeltype, fmodelid, fapptype) "
				+ "values (7000000001, 'FA01', '分析合并体系', '1', 7000000001, '3')");
		// Only lines beginning "cube FA01 set" are replayed, which fills the cube without opening
		// any form.
		run(script.stream().filter(l -> l.startsWith("cube FA01 set")).toArray(String[]::new));
	}

	/** The example's line that opens the form with the plug-in. */
	private static String open(String plugin) {
		// The first matching line is used; get() throws NoSuchElementException when no line
		// matches.
		return script.stream().filter(l -> l.startsWith("open ") && l.contains(plugin)).findFirst().get();
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** What the form returned (printed when it closed itself), as JSON. */
	private static JSONObject returned(String out) {
		// Takes the text after the first " returned: " up to the end of that line, so only the
		// first returned value in the output is parsed.
		String line = out.substring(out.indexOf(" returned: ") + " returned: ".length());
		return JSON.parseObject(line.substring(0, line.indexOf('\n')));
	}

	@Test
	void previewParametersComputeTheCardsWithTheChosenMembers() throws Exception {
		// Picks entity 7000001004 (E02) and enters 1.5 for v_rate before the cards are computed.
		String out = run(open("AnalysisPreviewParamsPlugin"), "set entity 7000001004", "set v_rate \"1.5\"", "click btnok");
		JSONObject result = returned(out);
		JSONObject card1 = result.getJSONArray("itemList").getJSONObject(0);
		assertEquals(250, card1.getIntValue("data"));
		assertTrue(card1.getString("formula").contains("E.E02,FY.FY2024,P.M_M01,S.Actual"), card1.toJSONString());
		// card2: the year before, the scenario variable's member
		assertEquals(200, result.getJSONArray("itemList").getJSONObject(1).getIntValue("data"));
		// The fourth entry of dimList carries the 1.5 entered for v_rate as its default.
		assertEquals("1.5", result.getJSONObject("queryConfig").getJSONArray("dimList").getJSONObject(3).getString("defaultvalue"));
		// An empty period stops the run with a business exception.
		assertTrue(run(open("AnalysisPreviewParamsPlugin"), "set period null", "click btnok", "close")
				.contains("! KDBizException: 期间不能为空。"));
	}

	@Test
	void aCardWhoseDatasetIsGoneGetsAnError() {
		// The card points at dataset 7000009999, which the loaded data does not hold.
		// previewResult is called directly, with no parameters.
		String design = "{\"queryConfig\":{\"dimList\":[]},\"itemList\":[{\"id\":\"x\",\"data\":1,\"dataset\":{\"id\":\"7000009999\"}}]}";
		JSONObject card = JSON.parseObject(AnalysisServiceHelper.previewResult(design, Collections.emptyMap()))
				.getJSONArray("itemList").getJSONObject(0);
		assertEquals("数据集不存在。", card.getJSONObject("error").getString("msg"));
		assertFalse(card.containsKey("data"));
	}

	@Test
	void myAnalysisIsSavedWithItsMembersAsDefaultsAndLogged() throws Exception {
		// There are three saves in turn. MA01 is refused as a duplicate number, and -MA is refused
		// for a character it contains. MA05, with entity E02 and catalog 7000001101, is saved and
		// returned.
		String out = run(open("MyAnalysisPlugin"), "set number \"MA01\"", "set name \"重复\"", "click btn_save",
				"set number \"-MA\"", "click btn_save", "show", "set number \"MA05\"", "set entity 7000001004",
				"set catalog 7000001101", "click btn_save");
		assertTrue(out.contains("error: MA01: “编码” 已存在。"), out);
		assertTrue(out.contains("error: -MA: “编码” 不可包含"), out);
		assertTrue(out.contains("far_myanalysis returned: "), out);
		DynamicObject saved = QueryServiceHelper.queryOne("far_myanalysis", "name,catalog.number,model,defaultparam,viewdata",
				new QFilter("number", "=", "MA05").toArray());
		assertEquals("E02", JSON.parseObject(saved.getString("defaultparam")).getJSONObject("E").getString("number"));
		assertEquals("Actual", JSON.parseObject(saved.getString("defaultparam")).getJSONObject("S").getString("number"));
		assertEquals("CAT01", saved.getString("catalog.number"));
		// The name 重复 set before the first save is never changed, so the log row carries it under
		// path 经营分析 and type 1.
		assertTrue(QueryServiceHelper.exists("far_analysispublishlog",
				new QFilter("name", "=", "重复").and("path", "=", "经营分析").and("type", "=", "1").toArray()));
	}

	@Test
	void viewedMyAnalysisKeepsTheMemberPickedInTheFrontEndAsItsDefault() throws Exception {
		// The entity F7 event is sent from the custom control and answered with member 7000001004,
		// and then the refresh reloads the data.
		String out = run(open("MyAnalysisViewPlugin"),
				"click analysiscustomcontrol EVENT_DIM_F7 {\"dim\":{\"id\":\"7000000101\",\"number\":\"Entity\",\"shortNumber\":\"E\"}}",
				"answer child EVENT_DIM_F7 rows:7000001004", "click toolbarap btn_refresh", "show", "close");
		// Only output after the control's description is searched, so the order of what was sent
		// to it can be checked.
		String sent = out.substring(out.indexOf("analysiscustomcontrol (CustomControl)"));
		// first E01 (its default), then the member picked sent back, then E02's data
		assertTrue(sent.indexOf("\"data\":100") < sent.indexOf("DATA_DIM_F7_RESULT"), sent);
		assertTrue(sent.indexOf("DATA_DIM_F7_RESULT") < sent.indexOf("\"data\":250"), sent);
		// The member picked in the front end is saved into analysis 7000001301's defaults.
		String defaults = QueryServiceHelper.queryOne("far_myanalysis", "defaultparam", new QFilter("id", "=", 7000001301L).toArray())
				.getString("defaultparam");
		assertEquals("E02", JSON.parseObject(defaults).getJSONObject("E").getString("number"));
	}

	@Test
	void themeBoardOffersThePermittedThemesAndTakesTheNextPlace() throws Exception {
		// f7 prints the themes offered, and 7000001111 is the only one.
		String out = run(open("ThemeAnalysisBoardPlugin"), "f7 themeanalysis", "set number \"B09\"", "set name \"看板\"",
				"set themeanalysis 7000001111", "click btn_save");
		assertTrue(out.contains("far_themeanalysis rows: [7000001111]"), out);
		// The new board takes sequence 2, the next place.
		assertEquals(2, QueryServiceHelper.queryOne("far_themeanalysisboard", "sequence", new QFilter("number", "=", "B09").toArray())
				.getInt("sequence"));
	}

	@Test
	void modulePreviewFixesWhatTheDatasetSetsAndTakesTheGlobalVariables() throws Exception {
		// show prints g_unit already filled with 千元 and disabled, because the dataset fixes it.
		String out = run(open("ModulePreviewParamPlugin"), "show", "set entity 7000001003", "set year 7000002003",
				"set period 7000003002", "click btnok");
		assertTrue(out.contains("  g_unit = 千元\n"), out);
		assertTrue(out.contains("enabled: {g_unit=false}"), out);
		JSONObject result = returned(out);
		assertEquals(100, result.getJSONArray("itemList").getJSONObject(0).getIntValue("data"));
		assertTrue(result.getJSONObject("queryConfig").getJSONArray("dimList").toJSONString()
				.contains("{\"valuetype\":1,\"number\":\"g_unit\",\"vartype\":\"1\",\"name\":\"金额单位\",\"defaultvalue\":\"千元\"}"));
	}

	@Test
	void designerPreviewWantsTheScenarioBeforeThePeriod() throws Exception {
		// The first f7 on period, made before any scenario is chosen, raises an exception; after
		// scenario 7000004002 is set, it lists four periods.
		String out = run(open("AnalysisPreviewConfig"), "f7 period", "set scenario 7000004002", "f7 period", "click btnok");
		assertTrue(out.contains("! KDBizException: 请先选择情景。"), out);
		assertTrue(out.contains("bcm_periodmembertree rows: [7000003001, 7000003002, 7000003003, 7000003004]"), out);
		// The preview is printed inside a map entry; cutting at the last '}' of the remaining
		// output leaves only the preview's JSON.
		String result = out.substring(out.indexOf("previewresult=") + "previewresult=".length());
		JSONObject preview = JSON.parseObject(result.substring(0, result.lastIndexOf('}')));
		String dims = preview.getJSONObject("queryConfig").getJSONArray("dimList").toJSONString();
		assertTrue(dims.contains("\"number\":\"M_M02\""), dims);
		assertTrue(dims.contains("\"defaultvalue\":\"固定标题\""), dims);
	}

	@Test
	void individualSettingLocksWhatTheDatasetFixesAndWantsEveryValue() throws Exception {
		// v_rate 0 is refused as empty, so the first OK shows a tip and show can still print the
		// fields.
		String out = run(open("DataIndividualizedSettingPlugin"), "set v_rate 0", "click btnok", "show", "set v_rate 3",
				"click btnok");
		assertTrue(out.contains("tip: 比例不能为空。"), out);
		assertTrue(out.contains("  entity = 7000001004 E02\n") && out.contains("  period = 7000003004 M_M03\n"), out);
		// the org is fixed (NO reset), the month may be reset
		assertTrue(out.contains("enabled: {entity=false}\n"), out);
		JSONObject result = returned(out);
		// The returned item keeps the new value 3 as v_rate's modifyvalue.
		String vars = result.getJSONObject("item").getJSONObject("c").getJSONObject("queryConfig").getJSONArray("varList").toJSONString();
		assertTrue(vars.contains("{\"valuetype\":\"2\",\"number\":\"v_rate\",\"modifyvalue\":\"3\",\"name\":\"比例\"}"), vars);
	}
}
