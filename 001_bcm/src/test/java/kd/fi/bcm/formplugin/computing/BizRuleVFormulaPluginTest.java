/*
 * Runs the v() formula dialog through the shell after loading the rules model once, and checks the
 * pickers, the formula and the script text it prints. Each run call builds a fresh Shell, so every
 * test opens the form again with its own parameters, such as radiogroupfield and an existing
 * formula.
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
 * The v() formula dialog of business rules (B2, used by the calculation-logic editor of B3) as the
 * shell runs it on the model RM01: a member picker per dimension of the model, the formula and its
 * script built from the members picked and a relative period, an existing formula read back.
 */
class BizRuleVFormulaPluginTest {

	/**
	 * Tests append their parameters to this line, separated by spaces.
	 */
	private static final String V = "open bcm_rulevnewformula kd.fi.bcm.formplugin.computing.BizRuleVFormulaPlugin KEY_MODEL_ID=9000";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql ../examples/rules/model.sql");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	@Test
	void formulaAndScriptAreBuiltFromThePickedMembers() throws Exception {
		// Account 9303 and year 9403 are picked. The formula lists them as "A@A101" and
		// "FY@FY2021", and the script joins the same pairs inside one quoted string.
		String out = run(V + " radiogroupfield=\"1\"", "show", "set bcm_accountmembertree 9303", "set bcm_fymembertree 9403", "click btnok");
		assertTrue(out.contains("\"id\":\"bcm_processmembertree\",\"name\":\"过程\""), out);
		// With radiogroupfield 1, both the formula and the script begin with 1v.
		assertTrue(out.contains("formula=1v(\"A@A101\",\"FY@FY2021\")") && out.contains("jsFormula=1v('A@A101,FY@FY2021')"), out);
	}

	@Test
	void relativePeriodReplacesTheYearAndPeriodPicked() throws Exception {
		String out = run(V + " radiogroupfield=\"1\"", "set bcm_accountmembertree 9303", "set bcm_fymembertree 9403",
				"set combo_period 3", "show", "click btnok");
		// Choosing relative period 3 clears the year picker, and getLastPeriod() takes the year's
		// place in both texts.
		assertTrue(out.contains("bcm_fymembertree = null") && out.contains("combo_period = 3"), out);
		assertTrue(out.contains("formula=1v(\"A@A101\",getLastPeriod())") && out.contains("jsFormula=1v('A@A101,getLastPeriod()')"), out);
		// The reverse also holds: picking a period member after relative period 1 clears
		// combo_period.
		out = run(V + " radiogroupfield=\"1\"", "set combo_period 1", "set bcm_periodmembertree 9452", "show", "close");
		assertTrue(out.contains("combo_period = null"), out);
	}

	@Test
	void existingFormulaIsReadBackIntoTheFields() throws Exception {
		String out = run(V + " radiogroupfield=\"1\" formula=v(\"A@A102\",\"E@E02\",getLastYearEnd())", "show", "click btnok");
		assertTrue(out.contains("bcm_accountmembertree = 9304 A102") && out.contains("bcm_entitymembertree = 9204 E02")
				&& out.contains("combo_period = 1"), out);
		// The read-back formula lists the entity before the account, unlike the order of the
		// input.
		assertTrue(out.contains("formula=1v(\"E@E02\",\"A@A102\",getLastYearEnd())"), out);
		out = run(V + " formula=v(\"A@A999\",\"E@E01\")", "show", "close");
		// An unknown member code gives a tip, but the other members are still read in.
		assertTrue(out.contains("tip: 维度[科目]中不存在该成员编码[A999]") && out.contains("bcm_entitymembertree = 9203 E01"), out);
		// A code without a dimension prefix such as A@ is reported as an invalid formula.
		out = run(V + " formula=v(\"A101\")");
		assertTrue(out.contains("v(\"A101\") 无效公式"), out);
	}

	@Test
	void targetHidesTheContextPickersAndAnEmptyFormulaIsRefused() throws Exception {
		String out = run(V + " radiogroupfield=\"2\"", "show", "click btnok");
		// Target mode prints the entity and relative-period pickers as hidden, and with nothing
		// picked the OK click is refused without returning a value.
		assertTrue(out.contains("bcm_entitymembertree=false") && out.contains("combo_period=false"), out);
		assertTrue(out.contains("v公式不能为空"), out);
		assertFalse(out.contains("returned"), out);
	}
}
