/*
 * Drives the check template assignment page through the text shell on model MC01. Tests fill org
 * rows in the dentity grid, tick templates in temcatalogtree, click btn_distribute and take
 * assignments back. The checks compare the tips printed in order and count the assignment rows
 * stored for each template.
 */
package kd.fi.bcm.formplugin.check;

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
 * Check templates assigned to orgs (H4) on the example's model MC01: T01 and T02 check the same
 * account, T03 is a difference item.
 */
class CheckTmplAssignPluginTest {

	private static final String EXAMPLES = "../examples/";
	private static final String OPEN = "open bcm_checktmplassign kd.fi.bcm.formplugin.check.CheckTmplAssignPlugin "
			+ "KEY_MODEL_ID=\"95000\" scene=\"95462\"";

	@BeforeAll
	static void load() throws Exception {
		// Loads the three scripts once, in the order listed.
		run("sql " + EXAMPLES + "dimension/model.sql", "sql " + EXAMPLES + "mergecontrol/csl.sql",
				"sql " + EXAMPLES + "mergecontrol/checktmpl.sql");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static int assigned(long template) {
		// Counts the stored assignments of one template id.
		return QueryServiceHelper.query("bcm_checktmplassignentry", "id", new QFilter("template", "=", template).toArray()).size();
	}

	@Test
	void exampleAssignsRefusesTheSameCombinationAndTakesBack() throws Exception {
		// Row 0 is E01 with range 10 and row 1 is G02 with range 50. Distributing with no template
		// ticked gives a tip; the first template goes to E01; swapping in the second is refused
		// because it repeats the first one's combination; then two templates go to G02.
		String out = run(OPEN, "entry set dentity 0 entity E01", "entry set dentity 0 oid 95203", "entry set dentity 0 rangevalue 10",
				"entry set dentity 1 entity G02", "entry set dentity 1 oid 95205", "entry set dentity 1 rangevalue 50",
				"click dentity 0", "click btn_distribute", "click temcatalogtree 95872 check", "click btn_distribute",
				"click temcatalogtree 95872 uncheck", "click temcatalogtree 95873 check", "click btn_distribute",
				"click temcatalogtree 95874 check", "click dentity 1", "click btn_distribute", "show",
				"rows bcm_checktmplassignentry template.number,entity.number,range", "click billlistap 0", "click btn_unassign",
				"answer confirm delete_comfirm Yes");
		assertTrue(out.contains("tip: 请选择要分配的模板。\n  success: 分配成功。\n  error: 模板T02和T01有重复维度组合，不能分配给同一组织E01。\n"
				+ "  success: 分配成功。"), out);
		// The rows listed before the take-back hold one assignment on E01 and two on G02.
		assertTrue(out.contains("T01 | E01 | 10\nT02 | G02 | 50\nT03 | G02 | 50"), out);
		assertEquals(1, assigned(95872L));
		assertEquals(0, assigned(95873L));
	}

	@Test
	void noOrgChosenNothingToTakeBackAndAnAssignmentKeptOnce() throws Exception {
		// With no org chosen and nothing selected to take back, the page only gives the two tips;
		// then E02 is assigned twice.
		String out = run(OPEN, "click temcatalogtree 95874 check", "click btn_distribute", "click btn_unassign",
				"entry set dentity 0 entity E02", "entry set dentity 0 oid 95204", "entry set dentity 0 rangevalue 10",
				"click dentity 0", "click btn_distribute", "click btn_distribute", "show");
		assertTrue(out.contains("tip: 请选择要分配的组织。\n  tip: 请选择要反分配记录的数据行。\n  success: 分配成功。"), out);
		// the second assignment of the same pair saves nothing and says nothing
		assertEquals(out.indexOf("分配成功"), out.lastIndexOf("分配成功"), out);
		// Only one row is stored for template 95874 on org 95204.
		assertEquals(1, QueryServiceHelper.query("bcm_checktmplassignentry", "id",
				new QFilter("template", "=", 95874L).and("entity", "=", 95204L).toArray()).size());
	}
}
