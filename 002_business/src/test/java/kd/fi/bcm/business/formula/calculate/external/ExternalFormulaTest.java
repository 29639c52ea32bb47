/*
 * Checks the acct external formula against a ledger script. load builds one Shell that every case
 * shares: it loads the model and the ledger data, then registers acct.js under the name acct. Two
 * cases call $acct.apply through that shell and read the printed request and answers. The other
 * two parse acct texts with ExpressParser, run them as one batch through ExternalFormulaCalculate,
 * and read each formula's value.
 */
package kd.fi.bcm.business.formula.calculate.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.shell.Shell;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * The external formula acct (K4) computed by the ledger's formula service as the example
 * reports-tasks.txt runs it, and the parameters and answers the calculation rests on.
 */
class ExternalFormulaTest {

	private static final String EXAMPLES = "../examples/";
	private static Shell shell;
	private static ByteArrayOutputStream out;

	@BeforeAll
	static void load() throws Exception {
		out = new ByteArrayOutputStream();
		shell = new Shell(new PrintStream(out, true, "UTF-8"));
		run("sql " + EXAMPLES + "reports-tasks/model.sql", "sql " + EXAMPLES + "reports-tasks/data.sql",
				"js " + EXAMPLES + "reports-tasks/acct.js acct");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		// The shell and its buffer are shared across cases, so clearing the buffer first makes the
		// returned text this call's output only.
		out.reset();
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	@Test
	void acctIsComputedFromTheLedgersBalances() throws Exception {
		String month = run("call $acct.apply \"E01\" \"M_M01\"");
		// The numbers fit QC + JF − DF = QM with the DF of 50 that the batch case reads for
		// account 1001: 500 + 200 − 50 = 650.
		assertTrue(month.contains("\"acct(\\\"1001\\\",\\\"QC\\\")\":500,\"acct(\\\"1001\\\",\\\"JF\\\")\":200,"
				+ "\"acct(\\\"1001\\\",\\\"QM\\\")\":650"), month);
		assertTrue(month.contains("\"period\":1") && month.contains("\"period_type\":\"M\"") && month.contains("\"fy\":2024")
				&& month.contains("\"startDate\":\"2024-01-01\""), month);
		// The unsupported kind YE shows up as an error line in the same output, while the other
		// answers of that call still print.
		assertTrue(month.contains("error: unknown kind YE"), month);
	}

	@Test
	void orgAndQuarterGoAsTheLedgerNamesThem() throws Exception {
		String quarter = run("call $acct.apply \"E02\" \"Q_Q1\"");
		// E02 is NY01 in the ledger; acct takes a quarter as its closing month, the mapping adds its months
		assertTrue(quarter.contains("\"org\":\"NY01\"") && quarter.contains("\"period\":3")
				&& quarter.contains("\"scopePeriod\":[\"1\",\"3\"]") && quarter.contains("\"isAdjustPeriod\":true"), quarter);
		String e01 = run("call $acct.apply \"E01\" \"Q_Q1\"");
		assertTrue(e01.contains("\"acct(\\\"1001\\\",\\\"JF\\\")\":380") && e01.contains("\"acct(\\\"1001\\\",\\\"QM\\\")\":800"), e01);
	}

	@Test
	void aBatchTakesTheSuccessFlagOfEachCall() {
		// Both formulas share one context and are sent in one call. A formula that fails gets an
		// EvalException as its value instead of throwing, and the other formula still gets 50.
		CalContext ctx = new CalContext("RT", 81000L, 81402L, 81452L, 81462L);
		ctx.setOrg("E01");
		ctx.setProperty("is_calc_collect", Boolean.TRUE);
		List<ExternalFormula> formulas = new ArrayList<>();
		for (String text : new String[] { "acct(\"1001\",\"DF\")", "acct(\"1001\")" }) {
			// parse returns a pair whose p2 holds the formulas found in the text; each one is cast
			// to ExternalFormula for acct.
			for (IFormula f : new ExpressParser().parse(text, null).p2) {
				formulas.add((ExternalFormula) f);
			}
		}
		new ExternalFormulaCalculate().calculate(ctx, formulas);
		// The value's type is not fixed, so it is turned into a BigDecimal through toString and
		// compared with compareTo, which ignores scale.
		assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(formulas.get(0).getValue().toString())));
		assertTrue(formulas.get(1).getValue() instanceof EvalException);
		assertEquals("acct needs an account and a kind", ((EvalException) formulas.get(1).getValue()).getMessage());
	}

	@Test
	void anArithmeticArgumentIsSentAsItsValue() {
		CalContext ctx = new CalContext("RT", 81000L, 81402L, 81452L, 81462L);
		ctx.setOrg("E01");
		ctx.setProperty("is_calc_collect", Boolean.TRUE);
		List<ExternalFormula> formulas = new ArrayList<>();
		// 1000+1 is evaluated before the call is sent, so the ledger sees account 1001 and answers
		// with its QM of 650.
		for (IFormula f : new ExpressParser().parse("acct(1000+1,\"QM\")", null).p2) {
			formulas.add((ExternalFormula) f);
		}
		new ExternalFormulaCalculate().calculate(ctx, formulas);
		assertEquals(0, new BigDecimal("650").compareTo(new BigDecimal(formulas.get(0).getValue().toString())));
	}
}
