/*
 * Checks how audited adjustments are continued into a later period or year, using the example
 * model and adjustments loaded once. Setup sets adjustment 34001 to status 5 in the table and
 * clears the entity cache, so the operations read the new status. Period continuation runs twice
 * through the shell, which shows that each source is copied only once. Year continuation runs in
 * the background and is checked through its log record. A direct operation on a version scenario
 * shows the org set being narrowed in place before anything is copied.
 */
package kd.fi.bcm.business.adjust.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.common.enums.JournalTypeEnum;

/**
 * The continuation of adjustments into a later period or year (job C3) as the shell runs it on the
 * example's model MA, and the scope rules it rests on.
 */
class AdjustContinueOperationTest {

	private static final String EXAMPLES = "../examples/";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "adjustments/model.sql", "sql " + EXAMPLES + "adjustments/adjust.sql");
		// Status 5 is what an audit writes in the flow tests; setting it by SQL makes 34001
		// audited without running the flow.
		DB.execute(null, "update t_bcm_rptadjust set fstatus = '5' where fid = 34001");
		// Clearing the cache makes the loads that follow read the updated status instead of a
		// cached one.
		SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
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
	 * Finds the copy of a source adjustment in a target period through its extend link; queryOne
	 * gives null when no copy was made, which the A002 check relies on.
	 */
	private static DynamicObject copyOf(long source, long period) {
		return QueryServiceHelper.queryOne("bcm_rptadjust", "id,number,status,sourcetype,extendfrom,iscontinuous,linkcreatetype,scenario",
				new QFilter("extend", "=", source).and("period", "=", period).toArray());
	}

	@Test
	void periodContinuationCopiesTheAuditedAdjustmentsOfThePeriodBeforeOnce() throws Exception {
		String out = run("js " + EXAMPLES + "adjustments/continueperiod.js continueperiod", "call $continueperiod.excute",
				"call $continueperiod.getOperationResult", "js " + EXAMPLES + "adjustments/continueperiod.js again",
				"call $again.excute");
		// The first run copies 34001 only.
		assertTrue(out.contains("\"successPkIds\":[34001]"), out);
		DynamicObject copy = copyOf(34001L, 32103L);
		// The copy keeps the source number, records it in extendfrom, is marked continuous and
		// starts in status 2, the state that submit accepts.
		assertEquals("A001", copy.getString("number"));
		assertEquals("2", copy.getString("status"));
		assertEquals("4", copy.getString("sourcetype"));
		assertEquals("A001", copy.getString("extendfrom"));
		assertTrue(copy.getBoolean("iscontinuous"));
		assertEquals("1", copy.getString("linkcreatetype"));
		// Two data rows for G01_E01 are written under the copy in the new period.
		assertEquals(2, QueryServiceHelper.query("bcm_rptadjustdata", "id",
				new QFilter("adjust", "=", copy.getLong("id")).and("period", "=", 32103L).and("olaporg", "=", "G01_E01").toArray()).size());
		// A002 is audited but not continued each period; the second run finds nothing left
		assertEquals(null, copyOf(34002L, 32103L));
		// The second script run finds nothing left to continue, and the error appears in the shell
		// output.
		assertTrue(out.contains("! KDBizException: 不存在可延续的分录。"), out);
	}

	@Test
	void yearContinuationRunsInTheBackgroundWithItsProgressRecord() throws Exception {
		run("js " + EXAMPLES + "adjustments/continueyear.js continueyear", "call $continueyear.asynexcute");
		DynamicObject record = QueryServiceHelper.queryOne("bcm_adjustoperlog", "status,count,successcount,errorcount",
				new QFilter("opertype", "=", "YEARCONTINUEOPERATION").toArray());
		// By the time the call returns, the log record already shows status 1 with one adjustment,
		// one success and no errors.
		assertEquals(1, record.getInt("status"));
		assertEquals(1, record.getInt("count"));
		assertEquals(1, record.getInt("successcount"));
		assertEquals(0, record.getInt("errorcount"));
		DynamicObject copy = QueryServiceHelper.queryOne("bcm_rptadjust", "year,period",
				new QFilter("extend", "=", 34006L).toArray());
		assertEquals(32003L, copy.getLong("year"));
		assertEquals(32102L, copy.getLong("period"));
	}

	@Test
	void aVersionScenarioContinuesOnlyTheOrgsWhoseVersionIsTaken() {
		// an audited EJE adjustment of G01 in V1 January, continued each period; in February G01's
		// version is taken, E01's is not (its data still follows Actual)
		DB.execute(null, "insert into t_bcm_rptadjust (fid, fnumber, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fprocess, fstatus, fjournaltype)"
				+ " values (38001, 'V001', 30, 31903, 32002, 32102, 31102, 'EJE', '5', '2')");
		DB.execute(null, "insert into t_bcm_rptadjustdata (fid, fadjustid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fprocessid, faccountid,"
				+ " fcurrencyid, fmergeid, folaporg, fsummoney) values (38011, 38001, 30, 31903, 32002, 32102, 31103, 31302, 31202, 31602, 31102, 'G01_E01', 5)");
		// This status row marks G01 (31102) as versioned in the target period; E01 (31103) gets no
		// such row.
		DB.execute(null, "insert into t_bcm_mcstatus (fid, fmodelid, fentityid, fscenarioid, fyearid, fperiodid, fcurrencyid, fversioned)"
				+ " values (38021, 30, 31102, 31903, 32002, 32103, 31602, '1')");
		Set<Long> orgs = new HashSet<>(Arrays.asList(31102L, 31103L));
		// The constructor narrows the caller's set itself, dropping E01 whose version is not
		// taken, and picks the adjustments of the orgs that remain.
		AdjustContinueOperation op = new AdjustContinueOperation(30L, 31903L, 32002L, 32103L, orgs, JournalTypeEnum.PERIOD);
		assertEquals(new HashSet<>(Arrays.asList(31102L)), orgs);
		assertEquals(Arrays.asList(38001L), op.getPkids());
		op.excute();
		// The copy stays in the version scenario 31903.
		assertEquals(31903L, copyOf(38001L, 32103L).getLong("scenario"));
		assertFalse(op.getOperationResult().getSuccessPkIds().isEmpty());
	}
}
