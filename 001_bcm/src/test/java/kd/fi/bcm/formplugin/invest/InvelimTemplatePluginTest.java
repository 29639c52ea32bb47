/*
 * Drives the elimination template form and the template list picker through a fresh shell on each
 * run call. It checks the printed results and the templates stored. loadModel loads the investment
 * scripts once. template reads one template by bill number with its catalog, process, status and
 * entry fields. Output holding several show commands is split on the echoed "> show" so each view
 * is checked alone.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * The investment elimination template form and the template picker (job G3) on the example's
 * model INV.
 */
class InvelimTemplatePluginTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * Opens the form for model 60 with no record; tests append pkId to open a stored template.
	 */
	private static final String OPEN = "open bcm_invelimtemplate kd.fi.bcm.formplugin.invest.InvelimTemplatePlugin KEY_MODEL_ID=60";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "investment/model.sql", "sql " + EXAMPLES + "investment/invest.sql");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static DynamicObject template(String billno) {
		return QueryServiceHelper.queryOne("bcm_invelimtemplate", "id,templatecatalog,process.number,billstatus,"
				+ "invelimtplentry.ruleexpr,invelimtplentry.ruleexprsource,invelimtplentry.datasource.number",
				new QFilter("billno", "=", billno).toArray());
	}

	@Test
	void aNewTemplateIsEditedAndSavedInTheCatalogOfTheOneItWasOpenedFrom() throws Exception {
		// Opens template 61401, clicks new, then opens a blank form. The expression picker answers
		// with a formula and a name: the name is stored as ruleexpr and the formula as
		// ruleexprsource.
		String out = run(OPEN + " pkId=61401", "click bar_new", OPEN, "set billno T30", "set name 新模板", "set invrelatype 2",
				"set invrelatypebase 61002", "entry set invelimtplentry 0 account 7002", "entry set invelimtplentry 0 changetype 7202",
				"entry set invelimtplentry 0 audittrail 7102", "entry set invelimtplentry 0 commycompany 6852", "click invelimtplentry 0",
				"click ruleexpr", "answer child ruleexpr map:{\"formula\":\"v('LTI')\",\"name\":\"长投\"}", "operate save");
		assertTrue(out.contains("save: success"), out);
		DynamicObject saved = template("T30");
		// The new template lands in catalog 61501, the catalog it was opened from, with process
		// EOE.
		assertEquals(61501L, saved.getLong("templatecatalog"));
		assertEquals("EOE", saved.getString("process.number"));
		assertEquals("长投", saved.getString("invelimtplentry.ruleexpr"));
		assertEquals("v('LTI')", saved.getString("invelimtplentry.ruleexprsource"));
		// The data source was never set in the steps above, yet it is stored as Actual.
		assertEquals("Actual", saved.getString("invelimtplentry.datasource.number"));
	}

	@Test
	void anAccountFillsTheOnlyMemberItAllowsAndClearsOthersOutOfItsSet() throws Exception {
		// On template 61403, setting account 7002 after GAAP 7403 keeps Actual 7302 and IFRS 7403.
		// Later, GAAP 7404 is set and the account goes to 7003 and back to 7002, and the GAAP cell
		// ends up empty.
		String out = run(OPEN + " pkId=61403", "entry set invelimtplentry 0 datasource 7303", "entry set invelimtplentry 0 multigaap 7404",
				"entry set invelimtplentry 0 multigaap 7403", "entry set invelimtplentry 0 account 7002", "show",
				"entry set invelimtplentry 0 multigaap 7404", "entry set invelimtplentry 0 account 7003",
				"entry set invelimtplentry 0 account 7002", "show");
		String[] shows = out.split("> show");
		assertTrue(shows[1].contains("| 7302 Actual | 7403 IFRS |"), shows[1]);
		assertTrue(shows[2].contains("| 7302 Actual | null |"), shows[2]);
	}

	@Test
	void anAdjustmentTemplatePostsToERAdjAndTheF7sAreNarrowed() throws Exception {
		// Turning adjustment on sets process ERAdj with cb_process 3, and turning it off sets EOE
		// with 1. The f7 lines then print each picker's rows.
		String out = run(OPEN + " pkId=61401", "set adjustment true", "show", "set adjustment false", "show",
				"f7 invrelatypebase", "f7 account 0", "f7 audittrail 0");
		String[] shows = out.split("> show");
		assertTrue(shows[1].contains("process = 6904 ERAdj") && shows[1].contains("cb_process = 3"), shows[1]);
		assertTrue(shows[2].contains("process = 6902 EOE") && shows[2].contains("cb_process = 1"), shows[2]);
		// The relation-type picker offers four types, and the account and audit-trail pickers are
		// narrowed to 7002 and 7102.
		assertTrue(out.contains("bcm_invrelatype rows: [61001, 61002, 61003, 61004]"), out);
		assertTrue(out.contains("bcm_accountmembertree rows: [7002]"), out);
		assertTrue(out.contains("bcm_audittrialmembertree rows: [7102]"), out);
	}

	@Test
	void enablingATemplateIsLogged() throws Exception {
		// Template 61402, T02, is unaudited, reopened by pkId, submitted and audited; the log must
		// then hold both the disable and the enable entry.
		String out = run(OPEN + " pkId=61402", "operate unaudit", OPEN.replace("KEY_MODEL_ID=60", "pkId=61402 KEY_MODEL_ID=60"),
				"operate submit", "operate audit");
		assertTrue(out.contains("audit: success"), out);
		// Bill status C is the value the audit leaves.
		assertEquals("C", template("T02").getString("billstatus"));
		assertTrue(QueryServiceHelper.exists("bos_applog", new QFilter("opdescription", "=", "T02 间接持股抵销 启用成功").toArray()));
		assertTrue(QueryServiceHelper.exists("bos_applog", new QFilter("opdescription", "=", "T02 间接持股抵销 禁用成功").toArray()));
	}

	@Test
	void thePickerListsTheTemplatesDistributedToTheOrgAndReturnsTheChoice() throws Exception {
		// The picker for org 6702, scenario 6602 and relation type 2 opens with 61401 already
		// chosen. It lists one row, T01, marked as selected, and btn_ok returns it with its name
		// and key.
		String out = run("open bcm_invtemplist kd.fi.bcm.formplugin.invest.InvTempListPlugin billFormId=bcm_invelimtemplate model=60 "
				+ "orgId=6702 scenario=6602 invrelatypeNumber=2 categorized=0 value=[{\"id\":61401}]", "show", "click btn_ok");
		assertTrue(out.contains("rows=1") && out.contains("T01") && out.contains("selected=[0]"), out);
		assertTrue(out.contains("bcm_invtemplist returned: [{\"name\":\"长投与权益抵销\",\"primaryKeyValue\":61401"), out);
	}
}
