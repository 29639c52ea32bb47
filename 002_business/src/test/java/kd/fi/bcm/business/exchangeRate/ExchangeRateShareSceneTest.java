/*
 * Tests the exchange-rate helpers on the rates example model. It covers which scenarios share a
 * rate plan, how saving rate rows writes rate cells to the cube, how triangle rates are derived
 * through a medium currency, and how rate formulas are evaluated. Tests insert rows and change
 * member flags in the shared database, and the triangle test resets the flags it sets.
 */
package kd.fi.bcm.business.exchangeRate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.olap.engine.Cube;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;

/**
 * The shared-scenario lookups and the rates in the cube (E6), and the triangle rates (E4) and rate
 * formulas (E5) the rate form calculates, on the example's model RM.
 */
class ExchangeRateShareSceneTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * Inserts one rate row for FY2021 M_M01 with precision 4. The parameters are id, scenario,
	 * source, target, period-end rate and average rate.
	 */
	private static final String RATE = "insert into t_bcm_exchagerate (fid, fmodelid, fsceneid, ffyid, fperiodid, fentityid,"
			+ " fsourceid, ftargetid, fperiodend, faverage, fprecision, feseq) values (?, 60001, ?, 64003, 63002, 61003, ?, ?, ?, ?, 4, 0)";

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

	/**
	 * Context of a rate operation: model RM, the given scenario, FY2021 M_M01 and the rate plan.
	 */
	private static FixedItem ctx(long sceneId, String scene, long planId, String plan) {
		return FixedItem.newOne(SimpleItem.newOne(60001L, "RM"), SimpleItem.newOne(sceneId, scene),
				SimpleItem.newOne(64003L, "FY2021"), SimpleItem.newOne(63002L, "M_M01"), SimpleItem.newOne(planId, plan));
	}

	/** The amount of the cube cell that has these members (Dim:Member), or null. */
	private static String cell(String... members) {
		// Returns the first matching cell, normalised so that 7.20 reads as "7.2"; a member with
		// no matching cell gives null.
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

	/**
	 * Rate rows of one scenario for FY2021 M_M01, matched by source and target number; the
	 * triangle column records the path a derived rate took.
	 */
	private static DynamicObjectCollection rates(long sceneId, String source, String target) {
		return QueryServiceHelper.query("bcm_exchagerate", "id,periodend,average,triangle", new QFilter[]{
				new QFilter("scene", "=", sceneId), new QFilter("fy", "=", 64003L), new QFilter("period", "=", 63002L),
				new QFilter("source.number", "=", source), new QFilter("target.number", "=", target)});
	}

	@Test
	void sharedSceneLookupsOfAPlan() throws Exception {
		// Six calls. Each result is printed on the line after its call and begins with "= ", which
		// the assertions rely on.
		String out = run("call kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper.getRateShareSceneNumbers \"61004\"",
				"call kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper.isInRateShare \"61004\" \"65003\"",
				"call kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper.isInRateShare \"61004\" \"65004\"",
				"call kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper.isInRateShare \"61003\" \"65002\"",
				"call kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper.getRateShareIds [61003,61004] Budget",
				"call kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper.getRateShareVaildPeriodSceneNumber \"61004\" \"63002\"");
		// The share lookup lists the scenarios of plan 61004. Of the scenario ids asked about,
		// only 65003 is in a share.
		assertTrue(out.contains("= [\"Actual\",\"Budget\"]\n> call"), out);
		assertTrue(out.contains("65003\"\n= true\n"), out);
		assertTrue(out.contains("65004\"\n= false\n"), out);
		assertTrue(out.contains("65002\"\n= false\n"), out);
		assertTrue(out.contains("Budget\n= [61004]"), out);
	}

	@Test
	void ratesGoToTheCubeOfTheirScenarioOrOfEverySharedOne() {
		DynamicObject shared = BusinessDataServiceHelper.loadSingle(70021L, "bcm_exchagerate");
		// With false the rows are written. A shared-plan rate lands in the cube of every shared
		// scenario (Actual and Budget here) but not in Forecast, even though the context's scene
		// id is 0.
		ExchangeRateShareSceneHelper.saveOlap4Rows(Arrays.asList(shared), false, ctx(0L, "Actual", 61004L, "Rate01"));
		assertEquals("7.2", cell("Entity:Rate01", "Scenario:Actual", "Account:ClosingRate", "Process:USD", "Currency:CNY",
				"Year:FY2021", "Period:M_M01", "AuditTrail:ATNone", "ChangeType:EndingBalance", "InternalCompany:ICNone"));
		assertEquals("7", cell("Entity:Rate01", "Scenario:Budget", "Account:BOYRate", "Process:USD"));
		assertNull(cell("Entity:Rate01", "Scenario:Forecast"));
		// With true, the same rows are removed from the cubes again.
		ExchangeRateShareSceneHelper.saveOlap4Rows(Arrays.asList(shared), true, ctx(0L, "Actual", 61004L, "Rate01"));
		assertNull(cell("Entity:Rate01", "Scenario:Budget", "Account:BOYRate"));

		DynamicObject own = BusinessDataServiceHelper.loadSingle(70004L, "bcm_exchagerate");
		// A rate of a plan with no share goes only to the scenario named in the context.
		ExchangeRateShareSceneHelper.saveOlap4Rows(Arrays.asList(own), false, ctx(65002L, "Actual", 61003L, "RatePreset"));
		assertEquals("1.1", cell("Entity:RatePreset", "Scenario:Actual", "Account:ClosingRate", "Process:EUR", "Currency:USD"));
		assertNull(cell("Entity:RatePreset", "Scenario:Budget", "Process:EUR"));
	}

	@Test
	void triangleRatesTakeTheLockedOrTheFirstMediumAndKeepEnteredRates() {
		// Forecast: EUR reaches CNY through USD and through HKD; HKD->USD is entered by hand
		DB.execute(null, RATE, new Object[]{79001L, 65004L, 67006L, 66006L, new BigDecimal("1.1"), new BigDecimal("1.05")});
		DB.execute(null, RATE, new Object[]{79002L, 65004L, 67004L, 66005L, new BigDecimal("7.1"), new BigDecimal("7")});
		DB.execute(null, RATE, new Object[]{79003L, 65004L, 67006L, 66007L, new BigDecimal("8.5"), new BigDecimal("8.4")});
		DB.execute(null, RATE, new Object[]{79004L, 65004L, 67005L, 66005L, new BigDecimal("0.91"), new BigDecimal("0.9")});
		DB.execute(null, RATE, new Object[]{79005L, 65004L, 67005L, 66006L, new BigDecimal("0.128"), new BigDecimal("0.127")});
		DB.execute(null, "insert into t_bcm_trianglebaseinfo (fid, fmodelid, fsourceid, ftargetid, fsort) values (79010, 60001, 67005, 66006, 1)", null);
		FixedItem forecast = ctx(65004L, "Forecast", 61003L, "RatePreset");

		// With two medium paths and no priority set, nothing is derived, and the messages report
		// both the missing priority and the kept pair.
		ResultBox none = ExchangeRateShareSceneHelper.calcTriangleRate(forecast);
		assertTrue(none.getMessageText().contains("存在多个中间币汇率，但没有指定优先级"), none.getMessageText());
		assertTrue(none.getMessageText().contains("HKD到USD已经存在汇率，非锁定不覆盖"), none.getMessageText());
		assertEquals(0, rates(65004L, "EUR", "CNY").size());

		// A priority on one medium picks its path: 8.5 × 0.91 = 7.735, written both to the rate
		// table and to the cube.
		DB.execute(null, "update t_bcm_processmembertree set fpriority = 1 where fid = 67005", null);
		ExchangeRateShareSceneHelper.calcTriangleRate(forecast);
		DynamicObjectCollection viaHkd = rates(65004L, "EUR", "CNY");
		assertEquals("EUR -> HKD -> CNY", viaHkd.get(0).getString("triangle"));
		assertEquals(0, new BigDecimal("7.735").compareTo(viaHkd.get(0).getBigDecimal("periodend")));
		assertEquals("7.735", cell("Scenario:Forecast", "Entity:RatePreset", "Account:ClosingRate", "Process:EUR", "Currency:CNY"));

		// Locking the source to a medium currency overrides the priority: 1.1 × 7.1 = 7.81, and
		// the earlier derived row is updated rather than duplicated.
		DB.execute(null, "update t_bcm_processmembertree set flockcurrid = 66006 where fid = 67006", null);
		ExchangeRateShareSceneHelper.calcTriangleRate(forecast);
		DynamicObjectCollection locked = rates(65004L, "EUR", "CNY");
		assertEquals(1, locked.size());
		assertEquals("EUR -> USD -> CNY", locked.get(0).getString("triangle"));
		assertEquals(0, new BigDecimal("7.81").compareTo(locked.get(0).getBigDecimal("periodend")));
		// The hand-entered 0.128 survives both runs.
		assertEquals(0, new BigDecimal("0.128").compareTo(rates(65004L, "HKD", "USD").get(0).getBigDecimal("periodend")));
		// Resets both flags, because the member table is shared with the other tests.
		DB.execute(null, "update t_bcm_processmembertree set fpriority = 0, flockcurrid = 0 where fid in (67005, 67006)", null);
	}

	@Test
	void rateFormulasWorkOutRatesAndReportTheirSlips() {
		// In the shared plan, the USD to CNY average formula works out to 7.1, reported with four
		// decimal places. A formula ending in a dangling + is reported with the position where it
		// fails, while the other formulas still run.
		ResultBox result = ExchageRateServiceHelper.calcaluateRateFormula(ctx(0L, "Actual", 61004L, "Rate01"));
		assertEquals("USD->CNY average=7.1000", result.getData());
		assertTrue(result.getErrorList().stream().map(ResultBox.Message::getMessage).collect(Collectors.joining())
				.contains("公式ClosingRate * 1.01 +有误，第21个字符处无法识别。"));
		// The result is saved to the rate row and written to the cube of the shared Budget
		// scenario.
		assertEquals(0, new BigDecimal("7.1").compareTo(BusinessDataServiceHelper.loadSingle(70021L, "bcm_exchagerate").getBigDecimal("average")));
		assertEquals("7.1", cell("Entity:Rate01", "Scenario:Budget", "Account:AverageRate", "Process:USD", "Currency:CNY"));

		// rates of other periods, a division by zero, an unknown rate
		DB.execute(null, "insert into t_bcm_rateformula (fid, fmodelid, fentityid, fsourceid, ftargetid, fratetype, fformula, fseq)"
				+ " values (79101, 60001, 61003, 67004, 66005, 'userdefine', '(ClosingRate@FY2020.M_M12 + periodend) / 2', 1)", null);
		// Together with the row above, these add three preset-plan formulas. One averages a rate
		// of FY2020 M_M12 with the current period end. Another has a divisor, average - 0.9, that
		// the test expects to be zero. The last uses rate type SpotRate, which is not accepted.
		DB.execute(null, "insert into t_bcm_rateformula (fid, fmodelid, fentityid, fsourceid, ftargetid, fratetype, fformula, fseq)"
				+ " values (79102, 60001, 61003, 67005, 66005, 'userdefine', 'periodend / (average - 0.9)', 2)", null);
		DB.execute(null, "insert into t_bcm_rateformula (fid, fmodelid, fentityid, fsourceid, ftargetid, fratetype, fformula, fseq)"
				+ " values (79103, 60001, 61003, 67006, 66006, 'SpotRate', 'periodend', 3)", null);
		ResultBox preset = ExchageRateServiceHelper.calcaluateRateFormula(ctx(65002L, "Actual", 61003L, "RatePreset"));
		// Each failing formula is reported under its currency pair, while USD to CNY still yields
		// 6.8.
		assertEquals("USD->CNY userdefine=6.8000", preset.getData());
		String errors = preset.getErrorList().stream().map(ResultBox.Message::getMessage).collect(Collectors.joining("|"));
		assertTrue(errors.contains("HKD->CNY：公式periodend / (average - 0.9)有误，除数为0。"), errors);
		assertTrue(errors.contains("EUR->USD：无效的汇率类型SpotRate。"), errors);
	}
}
