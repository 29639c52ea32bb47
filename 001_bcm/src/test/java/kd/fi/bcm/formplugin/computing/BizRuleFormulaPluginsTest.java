/*
 * Drives the business-rule formula help and the getRate formula dialog through the shell and
 * checks the text the shell prints. loadModel runs the two example SQL scripts once. Each test
 * then replays command lines through run, which starts a new Shell on every call, so form state
 * never carries from one call to the next while the loaded data does. Each assertion passes the
 * whole output as its message, so a failure shows what the shell printed.
 */
package kd.fi.bcm.formplugin.computing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.shell.Shell;

/**
 * The formula help (B1) and the getRate formula dialog (B2) of business rules as the shell runs
 * them on the example's model RM01.
 */
class BizRuleFormulaPluginsTest {

	private static final String EXAMPLES = "../examples/";
	private static final String HELP = "open bcm_rulehelperitem kd.fi.bcm.formplugin.computing.BizRuleHelpItemTreePlugin billFormId=bcm_rulehelperitem";
	private static final String RATE = "open bcm_rulegetrateformula kd.fi.bcm.formplugin.computing.BizRuleGetRateFormulaPlugin KEY_MODEL_ID=9000";

	@BeforeAll
	static void loadModel() throws Exception {
		// The rules model script runs before the bizrules data script, and both run in the same
		// shell.
		run("sql " + EXAMPLES + "rules/model.sql", "sql " + EXAMPLES + "bizrules/data.sql");
	}

	/**
	 * Each line runs in order on one Shell that writes to an in-memory UTF-8 stream, and the
	 * captured text is decoded with the same charset.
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
	void helpListsACategorySubtreeAndShowsAnItem() throws Exception {
		String out = run(HELP, "click treeviewap 9901", "show", "close");
		assertTrue(out.contains("rows=3") && out.contains("9913 | getRate"), out);
		// Node 9903 lists a single item; clicking list row 0 opens it, and show prints its help
		// text.
		out = run(HELP, "click treeviewap 9903", "click billlistap 0", "show", "close");
		assertTrue(out.contains("rows=1") && out.contains("text=# getRate(src, tgt, type, scheme)"), out);
	}

	@Test
	void helpSearchListsTheMatchesEvenAfterANodeClickAndANodeClickAfterASearch() throws Exception {
		String out = run(HELP, "click treeviewap 9902", "click searchap GETRATE", "show", "close");
		assertTrue(out.contains("rows=1") && out.contains("9913 | getRate"), out);
		// With the steps reversed, the later node click wins: the list holds node 9902's two rows
		// instead of the single search match.
		out = run(HELP, "click searchap GETRATE", "click treeviewap 9902", "show", "close");
		assertTrue(out.contains("rows=2") && out.contains("9912 | save"), out);
		out = run(HELP, "click searchap 没有的", "show", "close");
		assertTrue(out.contains("tip: 很抱歉没有找到匹配的帮助信息。"), out);
	}

	@Test
	void getRateFormulaIsBuiltFromTheDefaultsAndTheChosenMembers() throws Exception {
		String out = run(RATE, "show", "set period 9452", "click btnok");
		assertTrue(out.contains("ratescheme = RateCommon"), out);
		assertTrue(out.contains("{formula=getRate(\"ctx.E.EC\",\"ctx.C.number\",\"ClosingRate\",\"RateCommon\",\"\",\"\",\"M_M01\")}"), out);
	}

	@Test
	void getRateFormulaIsReadBackIntoTheFields() throws Exception {
		String out = run(RATE + " formula=getRate(\"CNY\",\"USD\",\"AvgRate\",\"RateBudget\",\"Actual\",\"FY2021\",\"M_M01\")", "show",
				"set scenario null", "click btnok");
		assertTrue(out.contains("source = CNY") && out.contains("ratetype = AvgRate") && out.contains("year = 9403 FY2021"), out);
		// Clearing the scenario empties the fifth argument, so the rebuilt formula carries ""
		// where Actual was read in.
		assertTrue(out.contains("{formula=getRate(\"CNY\",\"USD\",\"AvgRate\",\"RateBudget\",\"\",\"FY2021\",\"M_M01\")}"), out);
		// The shell begins exception lines with "!", so none may appear.
		assertFalse(out.contains("!"), out);
	}
}
