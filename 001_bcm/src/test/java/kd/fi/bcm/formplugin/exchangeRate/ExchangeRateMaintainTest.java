/*
 * Drives the rate maintenance form and its child forms through the shell on the rates model. Each
 * test then checks the printed output, the rate table (through QueryServiceHelper) and the RM cube
 * (through Cube). loadModel adds the tests' own plans, rates and open periods with direct SQL.
 * rates reads table rows by plan, period and currency numbers, and cell finds a cube value by its
 * members. Row positions a test depends on, such as the index of a new row, are read at run time.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.SortedMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.olap.engine.Cube;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The rate maintenance form's jobs (E1-E5) as the shell runs them on the example's model RM: the
 * rate table of a plan and period (edits, mutual rows, saving to the table and the cube, carrying
 * the previous period), the plan tree, import and export, triangle rates and rate formulas.
 */
class ExchangeRateMaintainTest {

	private static final String EXAMPLES = "../examples/";
	/** Opens the form on Actual, January 2021 (a test may leave another choice as the user's last one). */
	private static final String OPEN = "open bcm_exchangeratemaintain kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainPlugin\n"
			+ "set scenario 65002\nset year 64003\nset period 63002";
	/**
	 * The placeholders, in order, are: id, scenario, plan, source member, target currency,
	 * period-end rate, average rate and row sequence. The model, year 64003, period 63002 and
	 * precision 4 are fixed.
	 */
	private static final String RATE = "insert into t_bcm_exchagerate (fid, fmodelid, fsceneid, ffyid, fperiodid, fentityid,"
			+ " fsourceid, ftargetid, fperiodend, faverage, fprecision, feseq) values (?, 60001, ?, 64003, 63002, ?, ?, ?, ?, ?, 4, ?)";

	/**
	 * The example's model and rates, and a plan of the tests' own, Rate09 (rates USD->CNY and
	 * EUR->USD in January 2021, open January and February), an empty plan Rate08, and rates of the
	 * preset plan in Forecast.
	 */
	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "rates/model.sql", "sql " + EXAMPLES + "rates/rates.sql");
		// Template for a rate-plan leaf at level 3 under parent 61002 in dimension 60101, flagged
		// as a rate plan; only the id, number, name, long number and sequence vary.
		String node = "insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid,"
				+ " fisleaf, flevel, fdseq, fstoragetype, fisexchangerate) values (?, ?, ?, ?, 61002, 60001, 60101, '1', 3, ?, '2', '1')";
		DB.execute(null, node, new Object[]{61006L, "Rate09", "测试方案", "Entity!RateEntity!Rate09", 9});
		DB.execute(null, node, new Object[]{61007L, "Rate08", "空方案", "Entity!RateEntity!Rate08", 8});
		// Only Rate08 gets an entity member row, and the delete test checks that this row goes
		// away along with the plan.
		DB.execute(null, "insert into t_bcm_entitymember (fid, fnumber, fname, fmodelid, fdimensionid) values (61017, 'Rate08', '空方案', 60001, 60101)", null);
		// 71001 is USD (67004) to CNY (66005) at 7.1 and 7, in row 0. 71002 is EUR (67006) to USD
		// (66006) at 1.1 and 1.08, in row 1. Both are in Actual.
		DB.execute(null, RATE, new Object[]{71001L, 65002L, 61006L, 67004L, 66005L, new BigDecimal("7.1"), new BigDecimal("7"), 0});
		DB.execute(null, RATE, new Object[]{71002L, 65002L, 61006L, 67006L, 66006L, new BigDecimal("1.1"), new BigDecimal("1.08"), 1});
		// Data periods 63002 and 63003 are opened for Rate09; 63004 gets no setting and counts as
		// closed.
		for (long[] p : new long[][]{{71011L, 63002L}, {71012L, 63003L}}) {
			DB.execute(null, "insert into t_bcm_periodsetting (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fdatastatus)"
					+ " values (?, 60001, 65002, 64003, ?, 61006, '1')", new Object[]{p[0], p[1]});
		}
		// These are Forecast (65004) rates of plan 61003. EUR to USD and USD to CNY feed the
		// triangle EUR to CNY, and 67005 to USD is an entered rate that the triangle run must
		// keep.
		DB.execute(null, RATE, new Object[]{71021L, 65004L, 61003L, 67006L, 66006L, new BigDecimal("1.1"), new BigDecimal("1.08"), 0});
		DB.execute(null, RATE, new Object[]{71022L, 65004L, 61003L, 67004L, 66005L, new BigDecimal("7.1"), new BigDecimal("7"), 1});
		DB.execute(null, RATE, new Object[]{71023L, 65004L, 61003L, 67005L, 66006L, new BigDecimal("0.128"), new BigDecimal("0.127"), 2});
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			// OPEN packs several commands joined by newlines, so each one is split off and
			// executed on its own.
			for (String one : line.split("\n")) {
				shell.execute(one);
			}
		}
		return out.toString("UTF-8");
	}

	/**
	 * No scenario filter is applied, so rows of every scenario come back.
	 */
	private static DynamicObjectCollection rates(long plan, long period, String source, String target) {
		return QueryServiceHelper.query("bcm_exchagerate", "id,periodend,mutual,fromid,triangle,scene", new QFilter[]{
				new QFilter("entity", "=", plan), new QFilter("period", "=", period), new QFilter("fy", "=", 64003L),
				new QFilter("source.number", "=", source), new QFilter("target.number", "=", target)});
	}

	/**
	 * Each argument is "Dimension:Member", and a cell matches only when every pair equals its key.
	 * The first match's FMONEY is returned without trailing zeros (7.80 gives "7.8"), and null
	 * means nothing matched.
	 */
	private static String cell(String... members) {
		for (Map.Entry<SortedMap<String, String>, Map<String, Object>> c : Cube.of("RM").cells()) {
			boolean match = true;
			for (String m : members) {
				String[] dm = m.split(":");
				match &= dm[1].equals(c.getKey().get(dm[0]));
			}
			if (match) {
				return new BigDecimal(c.getValue().get("FMONEY").toString()).stripTrailingZeros().toPlainString();
			}
		}
		return null;
	}

	@Test
	void savedRatesGoToTheTableAndTheCubeWithTheirMutualRows() throws Exception {
		// Row 1 is EUR to USD, sequence 1. The new row 2 is USD to HKD at 7.8 with mutual set, so
		// a reverse row is also expected.
		String out = run(OPEN, "click treeviewap 61006", "click entryentity 1", "entry set entryentity 1 periodend 1.12345",
				"click bar_addrow", "entry set entryentity 2 source 67004", "entry set entryentity 2 target 66007",
				"entry set entryentity 2 periodend 7.8", "entry set entryentity 2 mutual true", "click save", "show");
		assertTrue(out.contains("success: 保存成功，已重新计算三角汇率。"), out);
		// 1.12345 is stored at precision 4 as 1.1235; compareTo ignores the scale.
		assertEquals(0, new BigDecimal("1.1235").compareTo(rates(61006L, 63002L, "EUR", "USD").get(0).getBigDecimal("periodend")));
		assertEquals("1.1235", cell("Entity:Rate09", "Scenario:Actual", "Account:ClosingRate", "Process:EUR", "Currency:USD"));
		DynamicObject added = rates(61006L, 63002L, "USD", "HKD").get(0);
		DynamicObject reverse = rates(61006L, 63002L, "HKD", "USD").get(0);
		assertTrue(added.getBoolean("mutual"));
		assertEquals(added.getLong("id"), reverse.getLong("fromid"));
		// The reverse rate is 1 / 7.8 = 0.128205..., kept at four places as 0.1282.
		assertEquals(0, new BigDecimal("0.1282").compareTo(reverse.getBigDecimal("periodend")));
		// a derived (reverse) rate is kept in the table, but only entered rates go to the cube
		assertEquals("7.8", cell("Entity:Rate09", "Account:ClosingRate", "Process:USD", "Currency:HKD"));
		assertNull(cell("Entity:Rate09", "Account:ClosingRate", "Process:HKD", "Currency:USD"));
		// the triangle rate EUR->CNY is worked out again with the saved rates
		assertEquals("EUR -> USD -> CNY", rates(61006L, 63002L, "EUR", "CNY").get(0).getString("triangle"));
	}

	@Test
	void aRowNeedsTwoCurrenciesThatDifferAndANewPair() throws Exception {
		// the new row comes after the plan's rows of the period
		int row = QueryServiceHelper.query("bcm_exchagerate", "id", new QFilter[]{new QFilter("entity", "=", 61006L),
				new QFilter("scene", "=", 65002L), new QFilter("period", "=", 63002L)}).size();
		String out = run(OPEN, "click treeviewap 61006", "click bar_addrow", "entry set entryentity " + row + " source 67004",
				"entry set entryentity " + row + " target 66006", "entry set entryentity " + row + " target 66005", "show");
		// The target is set twice. First it is USD, the same as the source; then it is CNY, which
		// repeats pair 71001.
		assertTrue(out.contains("message: 原币和目标币不可相同，请选择其他成员后重试。"), out);
		assertTrue(out.contains("message: 已存在相同的记录，请选择其他成员后重试。"), out);
	}

	@Test
	void anEmptyOpenPeriodTakesThePreviousPeriodsRates() throws Exception {
		// 63003 is open but empty, so it copies 63002's rates and saves them. 63004 is refused,
		// and the form writes no rows for it.
		String out = run(OPEN, "click treeviewap 61006", "set period 63003", "set period 63004", "show");
		assertTrue(out.contains("success: 复制并保存成功，当前汇率从上一期复制得到。"), out);
		assertTrue(out.contains("tip: 当前组织数据期间已关闭或未开启，无法进行操作"), out);
		assertEquals(0, new BigDecimal("7.1").compareTo(rates(61006L, 63003L, "USD", "CNY").get(0).getBigDecimal("periodend")));
		assertEquals(0, QueryServiceHelper.query("bcm_exchagerate", "id", new QFilter[]{new QFilter("entity", "=", 61006L),
				new QFilter("period", "=", 63004L)}).size());
	}

	@Test
	void planTreeIsSearchedAndOnlyAnUnusedPlanIsDeleted() throws Exception {
		// Searching "rate0" and stepping three times runs past the last match. Deletion is then
		// tried in turn: preset 61003 is refused, 61004 is refused because it holds rates, and
		// empty 61007 is deleted once the confirm is answered.
		String out = run(OPEN, "click entitysearchap rate0", "click searchnext", "click searchnext", "click searchnext",
				"click treeviewap 61003", "click btndel", "click treeviewap 61004", "click btndel",
				"click treeviewap 61007", "click btndel", "answer confirm deleterate_confirm Yes", "show");
		assertTrue(out.contains("tip: 已经是最后一个。"), out);
		assertTrue(out.contains("tip: 预置的汇率方案不允许删除。"), out);
		assertTrue(out.contains("tip: 已存在相关汇率数据，不允许删除。"), out);
		assertTrue(out.contains("success: 删除成功。"), out);
		assertFalse(QueryServiceHelper.exists("bcm_entitymembertree", 61007L));
		assertFalse(QueryServiceHelper.exists("bcm_entitymember", 61017L));
		assertTrue(QueryServiceHelper.exists("bcm_entitymembertree", 61004L));
	}

	@Test
	void deletingAPlanLeavesTheMembersOfItsNumberInOtherModels() throws Exception {
		// FxPlan's number is also used by member 61019 of model 60002, which must survive the
		// deletion.
		DB.execute(null, "insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid,"
				+ " fisleaf, flevel, fdseq, fstoragetype, fisexchangerate) values (61008, 'FxPlan', '外币方案', 'Entity!RateEntity!FxPlan',"
				+ " 61002, 60001, 60101, '1', 3, 10, '2', '1')", null);
		DB.execute(null, "insert into t_bcm_entitymember (fid, fnumber, fname, fmodelid, fdimensionid) values (61018, 'FxPlan', '外币方案', 60001, 60101)", null);
		DB.execute(null, "insert into t_bcm_entitymember (fid, fnumber, fname, fmodelid, fdimensionid) values (61019, 'FxPlan', '外币公司', 60002, 60201)", null);
		String out = run(OPEN, "click treeviewap 61008", "click btndel", "answer confirm deleterate_confirm Yes", "show");
		assertTrue(out.contains("success: 删除成功。"), out);
		assertFalse(QueryServiceHelper.exists("bcm_entitymember", 61018L));
		assertTrue(QueryServiceHelper.exists("bcm_entitymember", 61019L));
	}

	@Test
	void ratesAreImportedFromASheetAndExportedToOne() throws Exception {
		// The import form runs as a child, and answering its callback with true hands the result
		// back before row 0 is selected for export.
		String out = run(OPEN, "click btn_import", "import bcm_exchagerate kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainImportPlugin "
				+ EXAMPLES + "rates/rates.csv KEY_MODEL_ID=60001", "answer child import_callback true",
				"click entryentity 0", "click btn_export", "show");
		// Of eight sheet rows, three are imported; each of the five failures is listed with its
		// row number.
		assertTrue(out.contains("import bcm_exchagerate: 8 rows, 3 imported, 5 failed"), out);
		assertTrue(out.contains("row 4: 原币和目标币不可相同。\nrow 5: 原币“GBP”不存在。\nrow 6: 当前组织数据期间已关闭或未开启，无法进行操作。\n"
				+ "row 7: 不可修改互算或三角计算得到的汇率值。\nrow 8: 已存在相同的记录。"), out);
		assertEquals(0, new BigDecimal("0.92").compareTo(rates(61003L, 63002L, "HKD", "CNY").get(0).getBigDecimal("periodend")));
		// The imported 0.92 gets its reverse 1 / 0.92 = 1.0869..., kept as 1.0870.
		assertEquals(0, new BigDecimal("1.087").compareTo(rates(61003L, 63002L, "CNY", "HKD").get(0).getBigDecimal("periodend")));
		// Rate01 shares Budget: its imported rate is kept under scene 0
		assertEquals(0L, rates(61004L, 63002L, "HKD", "CNY").get(0).getLong("scene"));
		assertTrue(out.contains("  | entity.number,scene.number,fy.number,period.number,source.number,target.number,periodend,average,userdefinedrate1,precision\n"
				+ "  | RatePreset,Actual,FY2021,M_M01,USD,CNY,7.1,7,0,4"), out);
	}

	@Test
	void triangleSettingsAreSavedAndTheirRatesWorkedOut() throws Exception {
		// The first OK has a lock row with no target currency. The second has base rows 1 and 2
		// equal. The third passes after row 2's target becomes 66008, and then the triangle
		// calculation runs.
		String out = run(OPEN, "set scenario 65004", "click btn_triangleratesetting",
				"open bcm_trianglerate kd.fi.bcm.formplugin.exchangeRate.TriangleRatePlugin", "click fromentryentity 1",
				"click btngo", "entry set lockentryentity 0 sourcecurrency 67006", "click btnok",
				"entry set lockentryentity 0 targetcurrency 66006", "entry set baseentryentity 1 basescurrency 67005",
				"entry set baseentryentity 1 basetcurrency 66006", "entry set baseentryentity 2 basescurrency 67005",
				"entry set baseentryentity 2 basetcurrency 66006", "click btnok", "show",
				"entry set baseentryentity 2 basetcurrency 66008", "click btnok", "click btn_triangleratecalc", "show");
		assertTrue(out.contains("message: 有内容未填写完成！"), out);
		assertTrue(out.contains("tip: 存在相同记录，请修改。"), out);
		assertEquals(1, QueryServiceHelper.queryOne("bcm_processmembertree", "priority", new QFilter("id", "=", 67004L).toArray()).getInt("priority"));
		assertEquals(66006L, QueryServiceHelper.queryOne("bcm_processmembertree", "lockcurr", new QFilter("id", "=", 67006L).toArray()).getLong("lockcurr"));
		assertEquals(3, QueryServiceHelper.query("bcm_trianglebaseinfo", "id", new QFilter("model", "=", 60001L).toArray()).size());
		// the entered HKD->USD is kept, and the message tells why
		assertTrue(out.contains("error: 三角汇率计算结果：HKD到USD已经存在汇率，非锁定不覆盖"), out);
		// rates does not filter by scenario, so the Forecast row is picked out here.
		DynamicObject eurCny = rates(61003L, 63002L, "EUR", "CNY").stream().filter(r -> r.getLong("scene") == 65004L).findFirst().get();
		assertEquals("EUR -> USD -> CNY", eurCny.getString("triangle"));
		// The chained Forecast rates give 1.1 (EUR to USD) × 7.1 (USD to CNY) = 7.81.
		assertEquals(0, new BigDecimal("7.81").compareTo(eurCny.getBigDecimal("periodend")));
	}

	@Test
	void rateFormulasAreWorkedOutForThePlan() throws Exception {
		String out = run(OPEN, "click treeviewap 61004", "click btn_configformula", "click btn_calculateformula", "show");
		assertTrue(out.contains("shown form: FormShowParameter{formId=bcm_rateformulasetting"), out);
		assertTrue(out.contains("success: 汇率公式计算已完成。"), out);
		// Row 70021 comes from rates.sql, and the formula run sets its average to 7.1.
		assertEquals(0, new BigDecimal("7.1").compareTo(QueryServiceHelper.queryOne("bcm_exchagerate", "average",
				new QFilter("id", "=", 70021L).toArray()).getBigDecimal("average")));
		// The malformed formula does not stop the run; it is written to the application log
		// instead.
		assertTrue(QueryServiceHelper.exists("bos_applog", new QFilter("opdescription", "like", "%公式ClosingRate * 1.01 +有误%").toArray()));
	}
}
