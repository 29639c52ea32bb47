/*
 * Runs the adjustment operation that adds exchange-rate difference rows through the shell, on
 * adjustment data loaded once for the class. Tests change the shared tables directly before a run.
 * They then read the difference rows back with a query or check the shell's printed success list
 * and messages.
 */
package kd.fi.bcm.opplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The exchange-rate difference rows of adjustments (job C9) as the shell runs the operation on the
 * example's model MA, and the rules of the differences.
 */
class AdjustCreateDiffOpTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * The adjustment ids to process are appended to this line, separated by spaces.
	 */
	private static final String OP = "op bcm_rptadjust adddiffentry --model=30 --scene=31902 --year=32002 --period=32102 ";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "adjustments/model.sql", "sql " + EXAMPLES + "adjustments/adjust.sql");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static DynamicObjectCollection diffRows(long adjust) {
		// Rows of type 1 and 2: the tests see type 2 for a rate difference and type 1 for a
		// currency difference.
		return QueryServiceHelper.query("bcm_rptadjustdata", "account.number,currency.number,entryrowtype,dseq,debit,credit,summoney",
				new QFilter("adjust", "=", adjust).and("entryrowtype", "in", new String[]{"1", "2"}).toArray());
	}

	@Test
	void aConvertedAdjustmentGetsItsRateDifferenceOnceAndAnAuditedOneNone() throws Exception {
		// Status '5' makes 34002 the refused adjustment, while 34009 succeeds.
		DB.execute(null, "update t_bcm_rptadjust set fstatus = '5' where fid = 34002");
		// The second run of 34009 checks that a repeated run adds no second row.
		String out = run(OP + "34009 34002", OP + "34009");
		assertTrue(out.contains("succeeded=[34009]"), out);
		assertTrue(out.contains("A002：只能对暂存，保存及已打回的分录计算汇差。"), out);
		DynamicObjectCollection diffs = diffRows(34009L);
		assertEquals(1, diffs.size());
		DynamicObject diff = diffs.get(0);
		assertEquals("CTA", diff.getString("account.number"));
		assertEquals("2", diff.getString("entryrowtype"));
		assertEquals(3, diff.getInt("dseq"));
		assertNull(diff.get("debit"));
		assertEquals(0, new BigDecimal("10").compareTo(diff.getBigDecimal("credit")));
		// The difference of 10 is booked on credit alone, with the debit left empty.
		assertEquals(0, new BigDecimal("10").compareTo(diff.getBigDecimal("summoney")));
	}

	@Test
	void aSingleCurrencyAdjustmentGetsTheCurrencyDifferenceOfItsConvertedRows() throws Exception {
		// A004's rows converted into USD: 3 against 2.5; its default currency rows stay as they are
		DB.execute(null, "insert into t_bcm_rptadjustdata (fid, fadjustid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fprocessid,"
				+ " faccountid, fcurrencyid, fisdefaultcurrency, fgroupnum, fdseq, fdebit, fcredit) values"
				+ " (39401, 34004, 30, 31902, 32002, 32102, 31103, 31303, 31202, 31603, '0', 1, 3, 3, null),"
				+ " (39402, 34004, 30, 31902, 32002, 32102, 31103, 31303, 31203, 31603, '0', 1, 4, null, 2.5)");
		DB.execute(null, "update t_bcm_rptadjustdata set faccountid = 31202 where fid = 34401");
		run(OP + "34004");
		DynamicObjectCollection diffs = diffRows(34004L);
		assertEquals(1, diffs.size(), diffs.toString());
		assertEquals("USD", diffs.get(0).getString("currency.number"));
		assertEquals("1", diffs.get(0).getString("entryrowtype"));
		// The currency difference is 3 - 2.5 = 0.5, booked on the credit side.
		assertEquals(0, new BigDecimal("0.5").compareTo(diffs.get(0).getBigDecimal("credit")));
	}

	@Test
	void withoutARateDifferenceAccountEveryAdjustmentFails() throws Exception {
		DB.execute(null, "update t_bcm_configsetting set fvalue = '' where fid = 33004");
		String out = run(OP + "34003");
		// Restored right after the run and before the asserts, so a failed assertion cannot leave
		// the setting blank for the other tests.
		DB.execute(null, "update t_bcm_configsetting set fvalue = 'CTA' where fid = 33004");
		assertTrue(out.contains("体系未设置汇率差科目（参数RateDiffAccount）。"), out);
		// A missing account fails every adjustment in the run, so the success list is empty.
		assertTrue(out.contains("succeeded=[]"), out);
	}
}
