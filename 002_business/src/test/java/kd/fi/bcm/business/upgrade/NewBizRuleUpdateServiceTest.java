package kd.fi.bcm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The upgrade of the business rules' process allocation (B7) as the shell runs it on the example's
 * model RM01.
 */
class NewBizRuleUpdateServiceTest {

	/**
	 * Relative to the working directory the tests run in.
	 */
	private static final String EXAMPLES = "../examples/";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "rules/model.sql", "sql " + EXAMPLES + "bizrules/data.sql");
	}

	/**
	 * Runs the lines on one shell and returns everything it printed, decoded as UTF-8.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/**
	 * The rule's allocation as "member:order" pairs sorted by member, e.g. "9482:5 9483:1".
	 */
	private static String allocation(long rule) {
		StringBuilder sb = new StringBuilder();
		QueryServiceHelper.query("bcm_bizrulealloprocess", "member,execsort", new QFilter[]{new QFilter("bizrule", "=", rule)}, "member")
				.forEach(r -> sb.append(r.getLong("member")).append(':').append(r.getInt("execsort")).append(' '));
		return sb.toString().trim();
	}

	private static boolean common(long rule) {
		return QueryServiceHelper.queryOne("bcm_bizruleentity", "iscommon", new QFilter[]{new QFilter("id", "=", rule)})
				.getBoolean("iscommon");
	}

	@Test
	void upgradeAllotsProcessRulesToIRptAndEIRptAndTheOthersToEveryProcess() throws Exception {
		String out = run("call kd.fi.bcm.business.upgrade.NewBizRuleUpdateService().upgrade 9000");
		assertTrue(out.contains("\"success\":true"), out);
		// BR01 keeps its IRpt row (order 5) and gets EIRpt; BR02 follows it in IRpt
		assertEquals("9482:5 9483:1", allocation(9801));
		assertEquals("9482:6 9483:2", allocation(9802));
		// the administrators' rule and the rule of a catalog that is no process: every process, common
		assertEquals("-1:1", allocation(9803));
		assertEquals("-1:2", allocation(9804));
		assertTrue(common(9803) && common(9804) && !common(9801));
		// Second run on the same model: the count of 6 (2 + 2 + 1 + 1) shows that rerunning adds
		// no allocation rows.
		run("call kd.fi.bcm.business.upgrade.NewBizRuleUpdateService().upgrade 9000");
		assertEquals(6, QueryServiceHelper.query("bcm_bizrulealloprocess", "id", new QFilter[]{new QFilter("model", "=", 9000L)}).size());
		// A model that has none of the example's rules still reports success.
		assertTrue(run("call kd.fi.bcm.business.upgrade.NewBizRuleUpdateService().upgrade 9999").contains("\"success\":true"));
	}
}
