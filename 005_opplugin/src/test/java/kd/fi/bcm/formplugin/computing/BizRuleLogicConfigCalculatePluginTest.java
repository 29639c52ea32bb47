/*
 * Drives the rule form and its logic editor through an in-process shell and asserts on the UTF-8
 * text that the shell prints. Example data loads once for the whole class, so every test shares
 * one database and can see logics saved by the others. A test opens the rule form and then the
 * editor, either fresh or on the existing logic L1. It sets fields, answers child dialogs and
 * clicks buttons, returning the formula control's text whenever save or exit asks for it. It then
 * prints rows, cube cells or forms, and the assertions check those for what was saved, refused or
 * computed.
 */
package kd.fi.bcm.formplugin.computing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.shell.Shell;

/**
 * The calculation-logic editor of visually configured business rules (B3) as the shell runs it on
 * the example's rule CR10 of the model RM01: edit and save a logic (the rule's script rebuilt by
 * the rule's form), add a logic with a condition and run the script, the checks of a save and the
 * change check on exit. Each test adds logics of its own numbers to CR10.
 */
class BizRuleLogicConfigCalculatePluginTest {

	/**
	 * Relative, so it is resolved against the working directory of the test run.
	 */
	private static final String EXAMPLES = "../examples/";
	/**
	 * Uses the same id that EDITOR passes as bizRuleId, and opens the form EDITOR names as its
	 * parent, so RULE must run before EDITOR in the same call.
	 */
	private static final String RULE = "open bcm_bizruleentityconfig kd.bos.form.plugin.AbstractFormPlugin pkId=9821";
	/**
	 * Has no status or id, so the editor starts on a new logic; newLogic builds on it.
	 */
	private static final String EDITOR = "open bcm_bizrulelogicalcal kd.fi.bcm.formplugin.computing.BizRuleLogicConfigCalculatePlugin"
			+ " parent=bcm_bizruleentityconfig KEY_MODEL_ID=9000 bizRuleId=9821";
	/**
	 * Reopens saved logic 9831 in EDIT status with its fields as JSON; each \" in the shell line
	 * is an escaped quote inside the JSON, so logic_expression reads
	 * v("A@A300")=v("A@A101")-v("A@A200").
	 */
	private static final String L1 = EDITOR + " status=EDIT id=\"9831\" bizruleconfig={\"logic_number\":\"L1\",\"logic_name\":\"利润\","
			+ "\"logic_log\":\"利润\",\"logic_condition\":\"[]\",\"logic_scope\":\"[]\","
			+ "\"logic_expression\":\"v(\\\"A@A300\\\")=v(\\\"A@A101\\\")-v(\\\"A@A200\\\")\"}";
	/**
	 * Prefix of the line that hands the formula control's text back once btnsave or btnexit has
	 * asked for it; the formula text follows the trailing space.
	 */
	private static final String TEXT = "click invchangeformulatext getText ";

	@BeforeAll
	static void loadModel() throws Exception {
		// The scripts run in this order in one shell.
		run("sql " + EXAMPLES + "rules/model.sql", "sql " + EXAMPLES + "rules/merge.sql", "sql " + EXAMPLES + "bizrules/data.sql",
				"sql " + EXAMPLES + "bizrules-logic/data.sql");
	}

	/**
	 * Each call builds a new Shell writing to its own buffer, so the string returned holds only
	 * this call's output.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush with UTF-8 so Chinese messages are written at once; toString must decode with
		// the same charset.
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** A new logic of CR10 with the number, name and formula terms (taken from the formula dialog). */
	private static List<String> newLogic(String number, String name, String... terms) {
		// The log text is set to the name, and the name check therefore sees the same value. For
		// example, newLogic("T1", "税金", "A@A500", "A@A102") yields 5 fixed lines plus 2 per term,
		// 9 in all.
		List<String> lines = new ArrayList<>(Arrays.asList(RULE, EDITOR, "set logic_number \"" + number + "\"",
				"set logic_name \"" + name + "\"", "set logic_log \"" + name + "\""));
		for (String term : terms) {
			lines.add("click invchangeformulatext f(x)");
			// The answered map carries the term twice, in double quotes for formula and in single
			// quotes for jsFormula.
			lines.add("answer child formulacb_choosetype map:{\"formula\":\"1v(\\\"" + term + "\\\")\",\"jsFormula\":\"1v('" + term + "')\"}");
		}
		return lines;
	}

	private static String run(List<String> lines, String... more) throws UnsupportedEncodingException {
		// Copies the list so that the caller's newLogic list is left unchanged.
		List<String> all = new ArrayList<>(lines);
		all.addAll(Arrays.asList(more));
		return run(all.toArray(new String[0]));
	}

	@Test
	void logicEditedInItsDialogIsSavedWithTheRulesNewScript() throws Exception {
		// The fx click starts from the placeholder formula_fx_src01_1, and the formula dialog
		// picks account member 9302. The text handed back holds that placeholder both after btnok
		// and after btnsave.
		String out = run(RULE, L1, "click invchangeformulatext f(x) formula_fx_src01_1",
				"open bcm_rulevnewformula kd.fi.bcm.formplugin.computing.BizRuleVFormulaPlugin", "set bcm_accountmembertree 9302",
				"click btnok", TEXT + "v(\"A@A300\")={\"formula_fx_src01_1\"}-v(\"A@A200\")", "click btnsave",
				TEXT + "v(\"A@A300\")={\"formula_fx_src01_1\"}-v(\"A@A200\")", "show",
				"rows bcm_bizruleentityconfig number,runstatus,entryentity.logic_number,entryentity.logic_expression",
				"rows bcm_bizruleentity number,debug", "close");
		// The placeholder is paired with v("A@A100"), which shows that member 9302 resolved to
		// A100.
		assertTrue(out.contains("{\\\"formula_fx_src01_1\\\",\\\"v(\\\"A@A100\\\")\\\"}"), out);
		assertTrue(out.contains("success: 保存成功。"), out);
		// Columns are number | runstatus | logic number | expression; the saved expression has the
		// placeholder replaced by A100.
		assertTrue(out.contains("CR10 | 2 | L1 | v(\"A@A300\")=v(\"A@A100\")-v(\"A@A200\")"), out);
		// The rule script wraps the logic in log lines built from logic_log and runs the formula
		// with single quotes.
		assertTrue(out.contains("log(\"利润  开始执行\");\nruns(\"v('A@A300')=v('A@A100')-v('A@A200')\");\nlog(\"利润  执行完成\");"), out);
		assertTrue(out.contains(" * 配置规则编码 CR10"), out);
	}

	@Test
	void newLogicWithAConditionIsAddedAndRunsOnlyForItsOrg() throws Exception {
		// Fixed coordinates appended after each Entity and Account pair.
		String cell = ",Year:FY2021,Period:M_M01,Scenario:Actual,Currency:CNY,Process:IRpt";
		// Condition row 0 keeps Entity in the two picked members and row 1 excludes E01, so only
		// E02 passes. With A102 at 100 for E02, the formula gives 100*0.5 = 50.
		String out = run(newLogic("T1", "税金", "A@A500", "A@A102"), "entry set entryentity 0 conddimension Entity",
				"entry set entryentity 0 operator =", "click entryentity 0 condmember", "answer child conditionmember rows:9204,9203",
				"entry set entryentity 1 conddimension Entity", "entry set entryentity 1 operator !=", "entry set entryentity 1 condmember E01",
				"click btnsave", TEXT + "v(\"A@A500\")=v(\"A@A102\")*0.5", "show",
				"rows bcm_bizruleentityconfig number,entryentity.logic_number,entryentity.seq,entryentity.isdelete",
				"cube RM01 set Entity:E01,Account:A102" + cell + "=300", "cube RM01 set Entity:E02,Account:A102" + cell + "=100",
				"js " + EXAMPLES + "bizrules-logic/run.js params",
				"call kd.fi.bcm.computing.util.RuleExecuteServiceHelper.excuteScript4ReportParams RM01 $params \"CM\" true", "cube RM01");
		// The picked ids 9204 and 9203 are shown as members E02,E01.
		assertTrue(out.contains("| Entity | = | E02,E01 |"), out);
		assertTrue(out.contains("success: 保存成功。"), out);
		// Columns are number, logic number, seq, isdelete; any seq matches, isdelete must print 2,
		// and \R allows any line break.
		assertTrue(out.matches("(?s).*CR10 \\| T1 \\| \\d+ \\| 2\\R.*"), out);
		assertTrue(out.contains("Account:A500,Currency:CNY,Entity:E02,Period:M_M01,Process:IRpt,Scenario:Actual,Year:FY2021 | FMONEY=50"), out);
		// E01's A102 of 300 would have given 150, but the != E01 condition keeps it from running.
		assertFalse(out.contains("Account:A500,Currency:CNY,Entity:E01"), out);
	}

	@Test
	void saveChecksTheNumberNameAndScope() throws Exception {
		String out = run(newLogic("", "空编码", "A@A400", "A@A101"), "click btnsave", "show", "close");
		assertTrue(out.contains("tip: 逻辑编码不能为空。"), out);
		// Refused without any formula text being requested, and no getText line was sent in this
		// call.
		assertFalse(out.contains("getText"), out);
		out = run(newLogic("T2", "", "A@A400", "A@A101"), "click btnsave", "show", "close");
		assertTrue(out.contains("tip: 逻辑名称不能为空。"), out);
		// L1 already exists on CR10 from the loaded data.
		out = run(newLogic("L1", "重号", "A@A400", "A@A101"), "click btnsave", TEXT + "v(\"A@A400\")=v(\"A@A101\")", "show", "close");
		assertTrue(out.contains("tip: 逻辑编码L1已存在。"), out);
		out = run(newLogic("_T3", "坏号", "A@A400", "A@A101"), "click btnsave", TEXT + "v(\"A@A400\")=v(\"A@A101\")", "show", "close");
		assertTrue(out.contains("tip: 业务规则编码不可包含"), out);
		// The scope uses Account, the dimension of the target v("A@A400"), and the message names
		// it as A.
		out = run(newLogic("T4", "范围", "A@A400", "A@A101"), "entry set entryentity1 0 dimension Account",
				"entry set entryentity1 0 member A101", "click btnsave", TEXT + "v(\"A@A400\")=v(\"A@A101\")", "show", "close",
				"rows bcm_bizruleentityconfig entryentity.logic_number");
		assertTrue(out.contains("tip: 同一维度(A)不能同时出现表达式左边和范围域中"), out);
		out = run(newLogic("T9", "执行维度", "A@A400", "A@A101"), "entry set entryentity1 0 dimension Entity",
				"entry set entryentity1 0 member E01", "click btnsave", TEXT + "v(\"A@A400\")=v(\"A@A101\")", "show", "close",
				"rows bcm_bizruleentityconfig entryentity.logic_number");
		assertTrue(out.contains("tip: 计算范围不能包含执行维度[Entity]，其成员由执行时的上下文确定。"), out);
		// Cuts from the last rows header so that only the final listing is searched for the
		// refused numbers.
		String saved = out.substring(out.lastIndexOf("entryentity.logic_number"));
		assertFalse(saved.contains("T2") || saved.contains("_T3") || saved.contains("T4") || saved.contains("T9"), saved);
	}

	@Test
	void badFormulaTextsAreRefused() throws Exception {
		// Each refused save is followed by another text: a % sign, full-width brackets, a bare
		// number, and finally a number on the left of the equals sign.
		String out = run(newLogic("T5", "坏公式", "A@A400"), "click btnsave", TEXT + "v(\"A@A400\")=100%", "click btnsave",
				TEXT + "v(\"A@A400\")=（100）", "click btnsave", TEXT + "100", "click btnsave", TEXT + "100=v(\"A@A400\")", "show", "close");
		assertTrue(out.contains("请检查公式。"), out);
		assertTrue(out.contains("公式中不能包含中文和中文字符。请检查公式。"), out);
		assertTrue(out.contains("公式不能为纯数字，请检查公式。"), out);
		assertTrue(out.contains("tip: 目标函数必须是V公式。"), out);
		// None of the four texts may be saved.
		assertFalse(out.contains("success"), out);
	}

	@Test
	void scopeAndConditionsGoIntoTheLogicsScript() throws Exception {
		// (the conditions never hold in January: the other tests' runs of CR10 skip this logic)
		String out = run(newLogic("T6", "范围计算", "V@IRpt", "V@EIRpt"), "entry set entryentity1 0 dimension Account",
				"click entryentity1 0 member", "answer child scopemember rows:9302", "entry set entryentity1 0 range 20",
				"entry set entryentity 0 leftbracket (", "entry set entryentity 0 conddimension Period", "entry set entryentity 0 condmember M_M11",
				"entry set entryentity 0 logic or", "entry set entryentity 1 conddimension Period", "entry set entryentity 1 condmember M_M12",
				"entry set entryentity 1 rightbracket )", "click btnsave", TEXT + "v(\"V@IRpt\")=v(\"V@EIRpt\")", "show", "close",
				"rows bcm_bizruleentityconfig entryentity.logic_number,entryentity.logic_scope,entryentity.logic_js");
		assertTrue(out.contains("success: 保存成功。"), out);
		// Member 9302 is stored in the scope as A100 together with its range.
		assertTrue(out.contains("\"member\":\"A100\",\"range\":20"), out);
		// Bracketed conditions joined by or become one if with ||, each an indexOf test on
		// ctx.Period.number.
		assertTrue(out.contains("if (([\"M_M11\"].indexOf(String(ctx.Period.number)) >= 0 || [\"M_M12\"].indexOf(String(ctx.Period.number)) >= 0)) {"), out);
		// Range 20 on A100 is written as scope(Account["A100"].children()) around the logic's runs
		// call.
		assertTrue(out.contains("    runs(scope(Account[\"A100\"].children()), \"v('V@IRpt')=v('V@EIRpt')\");"), out);
	}

	@Test
	void rateButtonAddsTheTermOfTheGetRateDialog() throws Exception {
		// (for December only: the other tests' runs of CR10 in January skip it)
		String out = run(newLogic("T10", "汇率", "A@A800", "A@A101"), "entry set entryentity 0 conddimension Period",
				"entry set entryentity 0 condmember M_M12", "click rate",
				"open bcm_rulegetrateformula kd.fi.bcm.formplugin.computing.BizRuleGetRateFormulaPlugin", "click btnok", "click btnsave",
				TEXT + "v(\"A@A800\")=v(\"A@A101\")*getRate(\"ctx.E.EC\",\"ctx.C.number\",\"ClosingRate\",\"RateCommon\")", "show", "close",
				"rows bcm_bizruleentityconfig entryentity.logic_number,entryentity.logic_js");
		assertTrue(out.contains("{\"operate\":\"addText\",\"data\":\"{\\\"getratelacb"), out);
		// The getRate call is left outside the quoted formula and concatenated to it, with its ctx
		// arguments unquoted.
		assertTrue(out.contains("runs(\"v('A@A800')=v('A@A101')*\"+getRate(ctx.E.EC,ctx.C.number,\"ClosingRate\",\"RateCommon\"));"), out);
	}

	@Test
	void exitAsksOnlyWhenTheFormulaChanged() throws Exception {
		// The returned text equals L1's saved expression, so the editor closes straight back to
		// the rule form without a confirm.
		String out = run(RULE, L1, "click btnexit", TEXT + "v(\"A@A300\")=v(\"A@A101\")-v(\"A@A200\")", "show");
		assertTrue(out.contains("form bcm_bizruleentityconfig"), out);
		assertFalse(out.contains("confirm"), out);
		// Dropping the A200 term changes the text, so exit asks first; answering No closes the
		// editor without saving.
		out = run(RULE, L1, "click btnexit", TEXT + "v(\"A@A300\")=v(\"A@A101\")", "show", "answer confirm closeBeforeSave No", "show");
		assertTrue(out.contains("confirm waits: [closeBeforeSave] YesNo: 当前规则未保存，是否保存？"), out);
		// The rule form is printed after the editor's last form, showing the editor closed.
		assertTrue(out.lastIndexOf("form bcm_bizruleentityconfig") > out.lastIndexOf("form bcm_bizrulelogicalcal"), out);
		// after a dialog's change the editor asks at once; Yes saves (a bad number is refused first)
		out = run(newLogic("T7", "退出保存", "A@A700", "A@A101"), "click btnexit", "answer confirm closeBeforeSave Yes",
				TEXT + "v(\"A@A700\")=v(\"A@A101\")", "rows bcm_bizruleentityconfig entryentity.logic_number", "close");
		assertTrue(out.substring(out.lastIndexOf("entryentity.logic_number")).contains("T7"), out);
		// Saving through the exit confirm still runs the number check.
		out = run(newLogic("_T8", "退出坏号", "A@A700", "A@A101"), "click btnexit", "answer confirm closeBeforeSave Yes", "show", "close");
		assertTrue(out.contains("tip: 业务规则编码不可包含"), out);
	}

	/**
	 * The report shown in the editor's panel sends formula terms (played by the shell's message
	 * action): addFormula's V() formula loses its context members before the value-type dialog,
	 * addExtendFormula's numbers become ids for the XDMCOLLECT dialog; both answers add a term, and
	 * the rule's page is marked changed.
	 */
	@Test
	void formulaTermsSentByTheReportPageAreAdded() throws Exception {
		// extends.sql runs after RULE and before the editor opens; the two message lines replay
		// the report page's calls from script files.
		String out = run(RULE, "sql " + EXAMPLES + "bizrules-logic/extends.sql", EDITOR, "message " + EXAMPLES + "bizrules-logic/addformula.js",
				"message " + EXAMPLES + "bizrules-logic/addextend.js", "show",
				"answer child formula_temp map:{\"formula\":\"v(\\\"A@A101\\\")\",\"radiogroupfield\":\"1\"}",
				"answer child addExtendFormula map:{\"xdmscriptbuilder\":\"XDMCOLLECT(X(\\\"LOAN\\\",\\\"AMOUNT\\\"))\"}", "show",
				"focus bcm_bizruleentityconfig", "show");
		assertTrue(out.contains("formId=bcm_choosevtype, showType=Modal, status=ADDNEW, params={KEY_MODEL_ID=9000, formula=v(\"A@A101\"),"), out);
		assertTrue(out.contains("params={extendsmodel=9872, extendsfield=9871, KEY_MODEL_ID=9000}, callBack=addExtendFormula"), out);
		// The answered V() formula is kept under a generated formula_temp name ending in _1.
		assertTrue(out.matches("(?s).*\\n  formula_temp_\\w+_1 = v\\(\"A@A101\"\\)\\n.*"), out);
		assertTrue(out.matches("(?s).*\\n  formula_extends_\\w+ = X\\(\"LOAN\",\"AMOUNT\"\\)\\n.*"), out);
		assertTrue(out.contains("invchangeformulatext (CustomControl): data=[{\"operate\":\"addText\",\"data\":\"{\\\"formula_temp_"), out);
		// Searched only after the rule form is first printed, so the flag read is the rule page's.
		assertTrue(out.substring(out.indexOf("form bcm_bizruleentityconfig")).contains("ismodifer = true"), out);
	}
}
