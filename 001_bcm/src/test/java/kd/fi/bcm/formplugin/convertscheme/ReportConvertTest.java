/*
 * Opens the report conversion form through the shell on the rates model, then checks the currency
 * path it shows and the tips from its checks. OPEN fixes the scenario, year and period and ends
 * with an empty entity parameter, so each test appends an org id to it.
 */
package kd.fi.bcm.formplugin.convertscheme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.shell.Shell;

/**
 * Choosing a report's conversion currency path (E7) as the shell runs it on the example's model
 * RM: the org's own and parent currencies, and the checks of the path.
 */
class ReportConvertTest {

	private static final String EXAMPLES = "../examples/";
	private static final String OPEN = "open bcm_reportconvert kd.fi.bcm.formplugin.convertscheme.ReportConvertPlugin KEY_MODEL_ID=60001"
			+ " bcm_scenemembertree=65002 bcm_fymembertree=64003 bcm_periodmembertree=63002 bcm_entitymembertree=";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "rates/model.sql", "sql " + EXAMPLES + "rates/rates.sql");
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
	void anAutoConvertingOrgsPathRunsFromItsCurrencyToAnUnsubmittedOne() throws Exception {
		// Org 61012 converts automatically. Its path starts as USD to CNY with curr1 disabled, and
		// the first OK is refused because CNY is already submitted. After HKD is set as the
		// target, OK returns an id and number for each end.
		String out = run(OPEN + "61012", "show", "click btn_ok", "show", "set curr2 66007", "click btn_ok");
		assertTrue(out.contains("  curr1 = 66006 USD\n  curr2 = 66005 CNY\n"), out);
		assertTrue(out.contains("isautoconvert = true"), out);
		assertTrue(out.contains("curr1=false"), out);
		assertTrue(out.contains("tip: 当前折算币在智能合并的折算币流程状态为已提交，不允许折算。"), out);
		assertTrue(out.contains("bcm_reportconvert returned: [{\"p1\":66006,\"p2\":\"USD\"},{\"p1\":66007,\"p2\":\"HKD\"}]"), out);
	}

	@Test
	void aPathNeedsTwoLeafCurrenciesAndNoOwnCurrencyAsTarget() throws Exception {
		// Each OK click after a change brings up one of the tips asserted below: the org's own
		// currency as target, an empty curr2, member 66003 (which is not a single currency), and
		// USD on both ends.
		String out = run(OPEN + "61011", "click btn_ok", "set curr2 null", "click btn_ok", "set curr2 66003",
				"click btn_ok", "set curr1 66006", "set curr2 66006", "click btn_ok", "show");
		assertTrue(out.contains("isautoconvert = false"), out);
		assertTrue(out.contains("tip: 折算后币别不允许为当前组织本位币。"), out);
		assertTrue(out.contains("tip: 存在未设置的币别。"), out);
		assertTrue(out.contains("tip: 请选择具体币别"), out);
		assertTrue(out.contains("tip: 折算前后币别相同，不执行折算，如需折算，请检查并修改折算币别。"), out);
	}
}
