/*
 * Tests the carry-forward services by driving a shell against the rates example model. Cells are
 * written with cube set lines and CarryServiceHelper methods are invoked with call lines. Results
 * are then checked in the printed output, or by scanning the cube and the rate table. All tests
 * share the database and cube that loadModel fills once.
 */
package kd.fi.bcm.business.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.bos.db.DB;
import kd.bos.olap.engine.Cube;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The carry-forward jobs (E8) as the shell runs them on the example's model RM: the period-end
 * carry (amounts, special settings, rates, opening rates), the change-type carry, and the last
 * periods a carry reads.
 */
class CarryServiceTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * Fixed members of every cell a test writes. Each test appends Year, Period, Account and
	 * ChangeType, and the trailing =amount sets the value.
	 */
	private static final String CELL = "cube RM set Scenario:Actual,Entity:E01,AuditTrail:ATNone,Currency:CNY,Process:EIRpt,InternalCompany:ICNone,";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "rates/model.sql", "sql " + EXAMPLES + "rates/rates.sql");
	}

	/**
	 * All lines go to one Shell, so later lines see what earlier ones wrote. The returned text is
	 * everything printed; each call's result appears after a line start of "= ".
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** The amount of the model's cube cell that has these members (Dim:Member), or null. */
	private static String cell(String... members) {
		// Returns the first cell whose key holds every given Dim:Member; a dimension absent from
		// the key compares against null and fails. The amount is normalised, so 1000.00 comes back
		// as "1000" and 6.50 as "6.5".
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

	private static DynamicObject rate(long id) {
		return QueryServiceHelper.queryOne("bcm_exchagerate", "beginyear,boyaveragerate,boyuserdefinedrate",
				new QFilter("id", "=", id).toArray());
	}

	@Test
	void periodEndCarryTakesAmountsSpecialsRatesAndOpeningRates() throws Exception {
		String rateCell = "cube RM set Scenario:Actual,Entity:RatePreset,AuditTrail:ATNone,ChangeType:EndingBalance,InternalCompany:ICNone,Year:FY2020,Period:M_M12,";
		// Setup: Cash 1000 and Loan 500 as December 2020 ending balances, Loan 450 in March 2020,
		// an existing January 2021 BFLY amount of 99 under audit trail CWP, and a closing rate of
		// 6.5. The carry then runs from FY2020 M_M12 into FY2021 M_M01 for E01.
		String out = run(CELL + "Year:FY2020,Period:M_M12,Account:Cash,ChangeType:EndingBalance=1000",
				CELL + "Year:FY2020,Period:M_M12,Account:Loan,ChangeType:EndingBalance=500",
				CELL + "Year:FY2020,Period:M_M03,Account:Loan,ChangeType:EndingBalance=450",
				CELL + "Year:FY2021,Period:M_M01,Account:Cash,ChangeType:BFLY,AuditTrail:CWP=99",
				rateCell + "Account:ClosingRate,Process:USD,Currency:CNY=6.5",
				"call kd.fi.bcm.business.carry.CarryServiceHelper.simpleCarry 60001 RM Actual FY2020 M_M12 FY2021 M_M01 [\"E01\"] null null");
		// The output lists Loan with its special setting, which is why Loan takes 450 below rather
		// than 500.
		assertTrue(out.contains("= \"Loan@仅自己,\""), out);
		assertEquals("1000", cell("Year:FY2021", "Period:M_M01", "Account:Cash", "ChangeType:BFLY", "AuditTrail:ATNone"));
		// Loan carries from March 2020, as the special setting says
		assertEquals("450", cell("Year:FY2021", "Period:M_M01", "Account:Loan", "ChangeType:BFLY"));
		// The CWP amount written before the carry is gone, while the carried Cash lands under
		// ATNone.
		assertNull(cell("Year:FY2021", "Period:M_M01", "Account:Cash", "AuditTrail:CWP"));
		assertEquals("6.5", cell("Year:FY2021", "Period:M_M01", "Account:BOYRate", "Entity:RatePreset", "Process:USD"));
		// December's rates are January's beginning-of-year rates
		DynamicObject usd = rate(70001L);
		// compareTo ignores scale, so a stored 6.5000 still equals 6.5.
		assertEquals(0, new BigDecimal("6.5").compareTo(usd.getBigDecimal("beginyear")));
		assertEquals(0, new BigDecimal("6.4").compareTo(usd.getBigDecimal("boyaveragerate")));
		assertEquals(0, new BigDecimal("6.45").compareTo(usd.getBigDecimal("boyuserdefinedrate")));
		assertEquals(0, new BigDecimal("0.83").compareTo(rate(70003L).getBigDecimal("beginyear")));
	}

	@Test
	void changeTypeCarryTakesLastYearsEndingBalanceOfTheAccountsGiven() throws Exception {
		// Both accounts have February 2020 balances. The first carry names only Loan, and the
		// second passes an empty account list for March.
		String out = run(CELL + "Year:FY2020,Period:M_M02,Account:Loan,ChangeType:EndingBalance=300",
				CELL + "Year:FY2020,Period:M_M02,Account:Cash,ChangeType:EndingBalance=70",
				"call kd.fi.bcm.business.carry.CarryServiceHelper.carry {\"model\":\"RM\",\"scene\":\"Actual\",\"year\":\"FY2021\",\"period\":\"M_M02\",\"orgs\":[\"E01\"],\"accounts\":[\"Loan\"]}",
				"call kd.fi.bcm.business.carry.CarryServiceHelper.carry {\"model\":\"RM\",\"scene\":\"Actual\",\"year\":\"FY2021\",\"period\":\"M_M03\",\"orgs\":[\"E01\"],\"accounts\":[]}");
		assertTrue(!out.contains("\n!"), out);
		assertEquals("300", cell("Year:FY2021", "Period:M_M02", "Account:Loan", "ChangeType:BFLY"));
		// Cash was not named, so no opening amount is written for it.
		assertNull(cell("Year:FY2021", "Period:M_M02", "Account:Cash", "ChangeType:BFLY"));
	}

	@Test
	void withoutACarryMapJanuaryCarriesFromDecemberNotFromALaterAdjustmentPeriod() throws Exception {
		// Adds a period with sequence 13 to FY2020 and links it to scenario 65004. The expected
		// answer is still 63005, not the new 63009.
		DB.execute(null, "insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid,"
				+ " fisleaf, flevel, fdseq, fstoragetype, fisadjust, fuseyear) values (63009, 'ADJ12', '调整期', 'Period!ADJ12', 63001,"
				+ " 60001, 60103, '1', 2, 13, '2', '1', 'FY2020')", null);
		DB.execute(null, "insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (65119, 65004, 63009)", null);
		String out = run("call kd.fi.bcm.business.carry.CarryServiceHelper.getCarryLast 60001 65004 64003 63002");
		assertEquals("{63005:\"FY2020\"}", out.split("\n= ")[1].trim().split("\n")[0]);
	}

	@Test
	void lastPeriodsFollowTheCarryMapAndItsSpecialSettings() throws Exception {
		String out = run("call kd.fi.bcm.business.carry.CarryServiceHelper.getCarryLast 60001 65002 64003 63002",
				"call kd.fi.bcm.business.carry.CarryServiceHelper.getAccountCarryLast 60001 65002 64003 63002 62021",
				"call kd.fi.bcm.business.carry.CarryServiceHelper.getAccountCarryLast 60001 65002 64003 63002 62020",
				"call kd.fi.bcm.business.carry.CarryServiceHelper.getCarryLast 60001 65003 64003 63003",
				"call kd.fi.bcm.business.carry.CarryServiceHelper.getCarryLast 60001 65002 64002 63002");
		// results[0] holds the text before the first result, so results[i] is the i-th call's
		// answer; only its first line is compared.
		String[] results = out.split("\n= ");
		assertEquals("{63005:\"FY2020\"}", results[1].trim().split("\n")[0]);
		assertEquals("{63004:\"FY2020\"}", results[2].trim().split("\n")[0]);
		assertEquals("{63005:\"FY2020\"}", results[3].trim().split("\n")[0]);
		// Budget has no carry map: the last period of last year
		assertEquals("{63005:\"FY2020\"}", results[4].trim().split("\n")[0]);
		// FY2020 has no year before it
		assertEquals("{0:\"\"}", results[5].trim().split("\n")[0]);
	}
}
