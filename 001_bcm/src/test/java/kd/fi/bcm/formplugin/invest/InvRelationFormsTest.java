/*
 * Exercises the relation-type picker, the share case form and the import of investment relations
 * through a fresh shell on each run call. It checks the printed output and the rows queried back.
 * loadModel loads the two investment scripts once. The import tests then change the stored
 * relations, and the override test needs a live relation of H01 to S01 of type 2. Output holding
 * several show commands is split on the echoed "> show", so each assertion reads one view.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The relation-type F7 and the share case form (job G1) and the import of investment relations
 * (job G2) on the example's model INV.
 */
class InvRelationFormsTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * Import command prefix; each test appends a CSV path and importtype new or override.
	 */
	private static final String IMPORT = "import bcm_invrelation kd.fi.bcm.formplugin.invest.InvRelationSearchImportPlugin ";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "investment/model.sql", "sql " + EXAMPLES + "investment/invest.sql");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Written and read as UTF-8 so the Chinese messages match.
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static DynamicObject relation(String shareholder, String investee, String type) {
		// Finds the live relation (isdelete 0) for the given shareholder, investee and type
		// numbers, with the fields the tests compare.
		return QueryServiceHelper.queryOne("bcm_invrelation", "id,confirmscale,minconfirmscale,relaseq,creator,createtime",
				new QFilter("shareholder.number", "=", shareholder).and("investeecompany.number", "=", investee)
						.and("invrelatype", "=", type).and("isdelete", "=", "0").toArray());
	}

	@Test
	void theRelationTypeF7ListsTheEnabledTypesOfATab() throws Exception {
		String out = run("open bcm_invrelationtypef7 kd.fi.bcm.formplugin.invest.InvRelationTypeF7formPlugin billFormId=bcm_invrelatype model=60",
				"click listboxap change_type_tab", "show", "click billlistap search 直接", "show", "click billlistap page 2", "show");
		// Index 0 holds what came before the first show; index 1 is the first view, and so on.
		String[] shows = out.split("> show");
		// The type tab lists two rows, ZZ among them, with the categorized filter set.
		assertTrue(shows[1].contains("rows=2") && shows[1].contains("ZZ") && shows[1].contains("categorized = 1"), shows[1]);
		// Searching 直接 on that tab leaves no rows.
		assertTrue(shows[2].contains("rows=0"), shows[2]);
		// Page 2 lists two rows and no direct-holding type.
		assertTrue(shows[3].contains("rows=2") && !shows[3].contains("直接持股"), shows[3]);
		out = run("open bcm_invrelationtypef7 kd.fi.bcm.formplugin.invest.InvRelationTypeF7formPlugin billFormId=bcm_invrelatype model=60",
				"click listboxap relation_tab", "show");
		// The relation tab lists four rows and leaves out the cross-level joint-holding type.
		assertTrue(out.contains("rows=4") && !out.contains("跨层联合持股"), out);
	}

	@Test
	void aShareCaseShowsAndKeepsItsPermissionClassInThatScope() throws Exception {
		// Scope 2 shows the permission-class field and limits its choices to model 60; the save
		// stores class 62303 for share case 62401.
		String out = run("open bcm_invsharecase kd.fi.bcm.formplugin.invest.InvShareCasePlugin pkId=62401 KEY_MODEL_ID=60",
				"show", "set scope 2", "set permclass 62303", "operate save", "show");
		String[] shows = out.split("> show");
		// Before the scope is set, the permission-class field is hidden.
		assertTrue(shows[1].contains("visible: {permclass=false}"), shows[1]);
		assertTrue(shows[2].contains("visible: {permclass=true}") && shows[2].contains("filters=[model = 60]"), shows[2]);
		assertEquals(62303L, QueryServiceHelper.queryOne("bcm_permclass_entity", "permclass",
				new QFilter("entityid", "=", 62401L).toArray()).getLong("permclass"));
		// Saving with no class removes the stored row rather than keeping an empty one.
		out = run("open bcm_invsharecase kd.fi.bcm.formplugin.invest.InvShareCasePlugin pkId=62401 KEY_MODEL_ID=60",
				"set permclass null", "operate save");
		assertFalse(QueryServiceHelper.exists("bcm_permclass_entity", new QFilter("entityid", "=", 62401L).toArray()), out);
	}

	@Test
	void relationsAreImportedAndBadRowsRefused() throws Exception {
		// relations.csv holds ten rows: two are imported, and each of the other eight is refused
		// with one of the messages below.
		String out = run(IMPORT + EXAMPLES + "investment/relations.csv importtype=new");
		assertTrue(out.contains("10 rows, 2 imported, 8 failed"), out);
		for (String msg : new String[]{"row 3: 被投资公司[B01]必须为独立法人公司", "row 4: 投资公司和被投资公司不能是同一家公司",
				"row 5: 本级联合持股类型或者跨层联合持股时,少数股东持股比例是必录项", "row 6: 持股比例应为0~100%之间",
				"row 7: 源期间M02不存在于“源情景Budget”的适用期间。", "row 8: 必填项：体系不能为空",
				"row 9: 本条数据已存在,不支持新增！", "row 10: 投资公司[X99]不存在！"}) {
			// The output is appended so that a failure shows everything printed.
			assertTrue(out.contains(msg), msg + out);
		}
		// the next sequence number of the merge node and type, the minority share and the templates
		assertEquals(2, relation("H01", "S02", "2").getInt("relaseq"));
		// The imported H01-to-S02 relation of type 2 also carries a minority share of 30.
		assertEquals(0, relation("H01", "S02", "2").getBigDecimal("minconfirmscale").compareTo(new java.math.BigDecimal(30)));
		// The query over the template numbers of S01's relations returns two rows.
		assertEquals(2, QueryServiceHelper.query("bcm_invrelation", "invelimtemplate.fbasedataid.number",
				new QFilter("shareholder.number", "=", "S01").toArray()).size());
		// No change status is left for model 60 after this import.
		assertFalse(QueryServiceHelper.exists("bcm_invchangestatus", new QFilter("model", "=", 60L).toArray()));
	}

	@Test
	void theChangeStatusOfAnImportedPeriodIsClearedThoughTheLastRowIsBad() throws Exception {
		// Seeds a change status for model 60 so the test can see it cleared; merge keyed on fid
		// keeps it to one row when run again.
		DB.execute(null, "merge into t_bcm_invchangestatus (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgid) key (fid) "
				+ "values (62201, 60, 6602, 6402, 6502, 6702)");
		Path sheet = Files.createTempFile("relations", ".csv");
		// Two data rows, H01 to S01 at 50 in Actual and in Forecast, written as UTF-8 after a
		// header of field names.
		Files.write(sheet, Arrays.asList("model.shownumber,scenario.number,year.number,period.number,cslscheme.number,"
				+ "orgunit.number,shareholder.number,investeecompany.number,invrelatype,confirmscale",
				"INV,Actual,FY2021,M01,LegalScheme,G01,H01,S01,1,50", "INV,Forecast,FY2021,M01,LegalScheme,G01,H01,S01,1,50"),
				StandardCharsets.UTF_8);
		String out = run(IMPORT + sheet + " importtype=override");
		// Row 1 finds no existing relation, so override refuses it.
		assertTrue(out.contains("row 1: 本条数据不存在,不支持覆盖！"), out);
		// The seeded change status is gone even though a row was refused.
		assertFalse(QueryServiceHelper.exists("bcm_invchangestatus", new QFilter("model", "=", 60L).toArray()), out);
	}

	@Test
	void anOverrideReplacesTheRowButKeepsItsAuthorAndOrder() throws Exception {
		// Read before the override so the id, sequence and creation time can be compared.
		DynamicObject before = relation("H01", "S01", "2");
		String out = run(IMPORT + EXAMPLES + "investment/relations-override.csv importtype=override");
		assertTrue(out.contains("row 2: 本条数据不存在,不支持覆盖！"), out);
		DynamicObject after = relation("H01", "S01", "2");
		// The confirmed share becomes 85, as the override file gives it.
		assertEquals(0, after.getBigDecimal("confirmscale").compareTo(new java.math.BigDecimal(85)));
		// Sequence and creation time carry over, while a different id shows that the row was
		// replaced, not updated in place.
		assertEquals(before.getInt("relaseq"), after.getInt("relaseq"));
		assertEquals(before.getDate("createtime"), after.getDate("createtime"));
		assertTrue(before.getLong("id") != after.getLong("id"));
	}
}
