/*
 * Runs the business-rule checks through a shell and checks its printed output and the records it
 * leaves for model 9000. The model and rule data are loaded once before all tests. Each test then
 * runs scripts or "call" lines, which print a result after "= ". It reads the saved records back
 * with QueryServiceHelper. Every test works on the same loaded database, so rows written by one
 * test stay for the rest.
 */
package kd.fi.bcm.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The checks of business rules (B4's validation, B6's enable checks and the submission of all
 * rules) as the shell runs them on the example's model RM01.
 */
class BizRuleUtilTest {

	private static final String EXAMPLES = "../examples/";

	/**
	 * JUnit runs this once before any test in the class, so all tests share what these two SQL
	 * scripts load.
	 */
	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "rules/model.sql", "sql " + EXAMPLES + "bizrules/data.sql");
	}

	/**
	 * A new Shell writes to a fresh buffer on each call, so the returned text holds only these
	 * lines' output. The UTF-8 stream is needed for the Chinese messages to compare.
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
	void submittingAllRulesKeepsAVersionAndEnablesTheModel() throws Exception {
		String out = run("js " + EXAMPLES + "bizrules/disable.js");
		assertTrue(out.contains("success: 提交成功。"), out);
		// The records come sorted by version, so index 0 is the older, disabled record and index 1
		// is the enabled one with version 1.
		DynamicObjectCollection recs = QueryServiceHelper.query("bcm_bizruleglobalenable", "version,globalenable",
				new QFilter[]{new QFilter("model", "=", 9000L)}, "version");
		assertEquals(2, recs.size());
		assertFalse(recs.get(0).getBoolean("globalenable"));
		assertTrue(recs.get(1).getBoolean("globalenable") && recs.get(1).getInt("version") == 1);
		DynamicObjectCollection versions = QueryServiceHelper.query("bcm_bizruleversion", "number,version",
				new QFilter[]{new QFilter("model", "=", 9000L)});
		assertEquals(4, versions.size());
		// scatalog is checked through its fbasedataid.number, so BR03's version must be saved with
		// admin among its catalog entries.
		assertTrue(QueryServiceHelper.exists("bcm_bizruleversion",
				new QFilter[]{new QFilter("number", "=", "BR03"), new QFilter("scatalog.fbasedataid.number", "=", "admin")}));
		// The call prints the method's result after "= ". Rule 9801 is enabled and 9802 is not.
		assertTrue(run("call kd.fi.bcm.business.bizrule.BizRuleUtil.isBizRuleEnable 9801").contains("= true"));
		assertTrue(run("call kd.fi.bcm.business.bizrule.BizRuleUtil.isBizRuleEnable 9802").contains("= false"));
		assertTrue(run("call kd.fi.bcm.business.bizrule.BizRuleUtil.checkGlobalEnable 9804").contains("= true"));
	}

	@Test
	void aModelWithoutAGlobalEnableRecordRunsNoRule() throws Exception {
		// Model 9999 has no global-enable record, and that must read as false rather than enabled.
		assertTrue(run("call kd.fi.bcm.business.bizrule.BizRuleUtil.checkGlobalEnableByModel 9999").contains("= false"));
	}

	@Test
	void runRecordsStartAsExecutingForTheCurrentUser() throws Exception {
		assertTrue(run("js " + EXAMPLES + "bizrules/exec.js").contains("= 2"));
		// Sorting by rule number puts BR01 first. The second record must have status "0" and
		// executor "1".
		DynamicObjectCollection recs = QueryServiceHelper.query("bcm_brexecuteinfoentity", "bizrule.number,execstatus,executor",
				new QFilter[]{new QFilter("model", "=", 9000L)}, "bizrule.number");
		assertEquals("BR01", recs.get(0).getString("bizrule.number"));
		assertEquals("0", recs.get(1).getString("execstatus"));
		assertEquals("1", recs.get(1).getString("executor"));
	}

	@Test
	void validateReportsDuplicatesMissingFieldsAndScriptMistakes() throws Exception {
		// The arguments are name, number, script, rule id and model. Id "0" is checked as a new
		// rule. With id 9801 the same name and number give an empty message, so the line ends at
		// "=".
		String call = "call kd.fi.bcm.business.bizrule.BizRuleUtil.validate ";
		assertTrue(run(call + "\"新名\" \"BR01\" \"log(1)\" \"0\" 9000").contains("= 编码重复。"));
		assertTrue(run(call + "\"收入合计\" \"BR01\" \"log(1)\" \"0\" 9000").contains("= 编码和名称重复。"));
		assertTrue(run(call + "\"收入合计\" \"BR01\" \"log(1)\" \"9801\" 9000").trim().endsWith("="));
		// An empty name and a broken script report the missing name, then the first script line
		// ("第1行").
		String out = run(call + "\"\" \"BR09\" \"var a = ;\" \"0\" 9000");
		assertTrue(out.contains("名称不能为空。第1行："), out);
	}

	@Test
	void ruleNumbersAllowOnlyLettersDigitsAndInnerSeparators() {
		// An empty result means valid. Each bad number has a leading separator, doubled dots, a
		// space or non-Latin characters.
		assertEquals("", BizRuleUtil.validBizRuleNumber("a.b-1_c"));
		for (String bad : new String[]{"_a", ".a", "-a", "a..b", "a b", "规则"}) {
			assertFalse(BizRuleUtil.validBizRuleNumber(bad).isEmpty(), bad);
		}
	}
}
