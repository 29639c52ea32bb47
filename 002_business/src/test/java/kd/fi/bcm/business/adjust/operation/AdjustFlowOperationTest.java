/*
 * Checks the adjustment flow (submit, ratify, audit, send back and their cancels) on the example
 * model and adjustments loaded once, and what each step writes to the status column, the cube and
 * the log. Tests add their own adjustments by SQL and drive them through flow(), which picks the
 * cancel operation class for cancel and send-back types. Status is read back by query. The asserts
 * show status 2 before submit, 3 after submit, 4 after ratify, 5 after audit and 6 after
 * send-back. A refusal appears as an error message in the operation result and leaves the status
 * unchanged.
 */
package kd.fi.bcm.business.adjust.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.olap.engine.Cube;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * The flow of adjustments (jobs C1, C2, C4) as the shell runs it on the example's model MA, and the
 * checks and write-back rules the flow rests on.
 */
class AdjustFlowOperationTest {

	private static final String EXAMPLES = "../examples/";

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

	/**
	 * Reads through a query, so the value comes from the table and not from a loaded entity.
	 */
	private static String status(long id) {
		return QueryServiceHelper.queryOne("bcm_rptadjust", "status", new QFilter("id", "=", id).toArray()).getString("status");
	}

	private static OperationResult flow(AdjustOperTypeEnum type, Long... ids) {
		// Cancel types and the send-back go through AdjustFlowCancelOperation, all others through
		// the plain operation; the result is read right after excute.
		AdjustFlowOperation op = type.name().startsWith("CANCEL") || type == AdjustOperTypeEnum.BACKOPERATION
				? new AdjustFlowCancelOperation(30L, Arrays.asList(ids), type)
				: new AdjustFlowOperation(30L, Arrays.asList(ids), type);
		op.excute();
		return op.getOperationResult();
	}

	/** A saved adjustment of E01 (RAdj, FY2023 January) of cash against payables. */
	private static void adjustment(long id, String number, String amount) {
		// The header starts in status 2 with process RAdj, the state that submit and the other
		// flow steps start from here.
		DB.execute(null, "insert into t_bcm_rptadjust (fid, fnumber, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fprocess, fstatus)"
				+ " values (?, ?, 30, 31902, 32002, 32102, 31103, 'RAdj', '2')", new Object[]{id, number});
		for (int i = 0; i < 2; i++) {
			// Two rows make one group: row 0 debits account 31202 and row 1 credits 31203 for the
			// same amount, with sequences 1 and 2 and ids id*10 and id*10+1, so 37001 gives 370010
			// and 370011.
			DB.execute(null, "insert into t_bcm_rptadjustdata (fid, fadjustid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fprocessid,"
					+ " faccountid, fchangetypeid, faudittrailid, fcurrencyid, fintercompanyid, fmycompanyid, folaporg, fgroupnum, fdseq,"
					+ " fdebit, fcredit, fsummoney) values (?, ?, 30, 31902, 32002, 32102, 31103, 31303, ?, 31402, 31503, 31602, 31702, 31802,"
					+ " 'E01', 1, ?, ?, ?, ?)", new Object[]{id * 10 + i, id, i == 0 ? 31202L : 31203L, i + 1,
							i == 0 ? new BigDecimal(amount) : null, i == 0 ? null : new BigDecimal(amount), new BigDecimal(amount)});
		}
	}

	private static Object cell(String org, String account) {
		// Scans every cell of cube MA for the January (M_M01) Actual cell of the org and account;
		// null means the cube holds no such cell.
		for (java.util.Map.Entry<java.util.SortedMap<String, String>, java.util.Map<String, Object>> c : Cube.of("MA").cells()) {
			if (org.equals(c.getKey().get("Entity")) && account.equals(c.getKey().get("Account"))
					&& "M_M01".equals(c.getKey().get("Period")) && "Actual".equals(c.getKey().get("Scenario"))) {
				return c.getValue().get("FMONEY");
			}
		}
		return null;
	}

	@Test
	void submitPassesCheckedAdjustmentsAndRefusesTheOthers() throws Exception {
		String out = run("js " + EXAMPLES + "adjustments/submit.js submit", "call $submit.excute", "call $submit.getOperationResult");
		// The success ids come in the order the operation reports them, not sorted.
		assertTrue(out.contains("\"successPkIds\":[34001,34009,34002]"), out);
		// Each refusal message starts with the adjustment number.
		assertTrue(out.contains("A004:分组号为1序号为1的明细分录[科目]维度成员不能为空。"), out);
		assertTrue(out.contains("A003:分组号为1序号为1的明细分录以下维度[组织[E02]]无权或者只读"), out);
		assertTrue(out.contains("A007:当前联动分录所属源分录不是审核状态"), out);
		assertTrue(out.contains("A008:共享分录只能进行打回操作。"), out);
		// the status written by the operation's own SQL is what the ORM reads afterwards
		assertEquals("3", BusinessDataServiceHelper.loadSingle(34001L, "bcm_rptadjust").getString("status"));
		assertEquals(1L, BusinessDataServiceHelper.loadSingle(34001L, "bcm_rptadjust").getLong("submitter.id"));
		assertEquals("2", status(34004L));
		// A failed submit also leaves an application log entry that names the year, the period and
		// the adjustment.
		assertTrue(QueryServiceHelper.exists("bos_applog", new QFilter("opdescription", "=", "FY2023 M_M01 调整分录A004提交失败。").toArray()));
	}

	@Test
	void auditWritesTheAmountsIntoTheCubeAndSendBackTakesThemOut() {
		adjustment(37001L, "T001", "25");
		flow(AdjustOperTypeEnum.COMITOPERATION, 37001L);
		assertTrue(flow(AdjustOperTypeEnum.AUDITOPERATION, 37001L).getSuccessPkIds().contains(37001L));
		assertEquals("5", status(37001L));
		// compareTo is used so that a stored 25.00 equals 25 whatever the scale.
		assertEquals(0, new BigDecimal("25").compareTo(new BigDecimal(cell("E01", "1001").toString())));
		assertTrue(flow(AdjustOperTypeEnum.BACKOPERATION, 37001L).getSuccessPkIds().contains(37001L));
		assertEquals("6", status(37001L));
		// Sending back an audited adjustment takes its amount out of the cube, so the cell is gone
		// rather than set to zero.
		assertNull(cell("E01", "1001"));
		// a send-back of an adjustment never audited writes nothing and takes nothing out
		adjustment(37002L, "T002", "5");
		flow(AdjustOperTypeEnum.COMITOPERATION, 37002L);
		flow(AdjustOperTypeEnum.BACKOPERATION, 37002L);
		// The status still moves to 6 although nothing was ever written to the cube.
		assertEquals("6", status(37002L));
		assertNull(cell("E01", "1001"));
	}

	@Test
	void autoAuditWritesTheAmountsIntoTheCubeLikeTheAudit() {
		adjustment(37051L, "T051", "12");
		flow(AdjustOperTypeEnum.COMITOPERATION, 37051L);
		assertTrue(flow(AdjustOperTypeEnum.AUTOAUDITOPERATION, 37051L).getSuccessPkIds().contains(37051L));
		assertEquals("5", status(37051L));
		assertEquals(0, new BigDecimal("12").compareTo(new BigDecimal(cell("E01", "1001").toString())));
		flow(AdjustOperTypeEnum.BACKOPERATION, 37051L);
		assertNull(cell("E01", "1001"));
	}

	@Test
	void sendBackTakesBackTheSharesAndTheLinkedAdjustments() {
		DB.execute(null, "update t_bcm_rptadjust set fstatus = '5' where fid = 34001");
		SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
		// Sending back 34001 deletes the linked adjustments 34007 and 34008 with their data rows
		// and removes share entry 34081.
		assertTrue(flow(AdjustOperTypeEnum.BACKOPERATION, 34001L).getSuccessPkIds().contains(34001L));
		assertFalse(QueryServiceHelper.exists("bcm_rptadjust", 34007L));
		assertFalse(QueryServiceHelper.exists("bcm_rptadjust", 34008L));
		assertFalse(QueryServiceHelper.exists("bcm_rptadjustdata", new QFilter("adjust", "=", 34008L).toArray()));
		assertTrue(QueryServiceHelper.query("bcm_rptadjust_shareentry", "id", new QFilter("id", "=", 34081L).toArray()).isEmpty());
	}

	@Test
	void flowOperationsStartOnlyFromTheirStates() {
		adjustment(37011L, "T011", "7");
		OperationResult ratify = flow(AdjustOperTypeEnum.RATIFYOPERATION, 37011L);
		// Ratify from the saved state is refused; a submit has to come first.
		assertTrue(ratify.getAllErrorInfo().get(0).getMessage().contains("当前状态为保存，不能执行批准操作。"));
		flow(AdjustOperTypeEnum.COMITOPERATION, 37011L);
		flow(AdjustOperTypeEnum.RATIFYOPERATION, 37011L);
		assertEquals("4", status(37011L));
		assertTrue(flow(AdjustOperTypeEnum.CANCELRATIFYOPERATION, 37011L).getSuccessPkIds().contains(37011L));
		assertEquals("3", status(37011L));
		// Cancelling the ratify clears the ratifier to 0 and returns the status to 3.
		assertEquals(0L, QueryServiceHelper.queryOne("bcm_rptadjust", "ratifier", new QFilter("id", "=", 37011L).toArray()).getLong("ratifier"));
		assertTrue(flow(AdjustOperTypeEnum.CANCELCOMITOPERATION, 37011L).getSuccessPkIds().contains(37011L));
		assertEquals("2", status(37011L));
	}

	@Test
	void onlyTheSubmitterCancelsTheSubmit() {
		adjustment(37021L, "T021", "9");
		flow(AdjustOperTypeEnum.COMITOPERATION, 37021L);
		DB.execute(null, "insert into t_bos_user (fid, fnumber, fname) values (37020, 'u37020', 'accountant')");
		// The submitter is switched by SQL to another user, and the cache is cleared so the cancel
		// sees that the current user did not submit.
		DB.execute(null, "update t_bcm_rptadjust set fsubmitterid = 37020 where fid = 37021");
		SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
		OperationResult result = flow(AdjustOperTypeEnum.CANCELCOMITOPERATION, 37021L);
		assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("只有原操作人才能执行取消提交操作。"));
		assertEquals("3", status(37021L));
	}

	@Test
	void frozenVersionsAndSubmittedMergeFlowsRefuseTheFlow() {
		// 34011 is refused because G01 already has a version in the version scenario.
		assertTrue(flow(AdjustOperTypeEnum.COMITOPERATION, 34011L).getAllErrorInfo().get(0).getMessage()
				.contains("组织[G01]在当前版本情景已生成版本"));
		assertTrue(flow(AdjustOperTypeEnum.AUDITOPERATION, 34010L).getAllErrorInfo().get(0).getMessage()
				.contains("在智能合并中对应的状态不是处理中"));
		// The refused audit leaves 34010 at status 4.
		assertEquals("4", status(34010L));
		// a closed adjustment period (CM012) refuses the audit too
		adjustment(37031L, "T031", "3");
		// Moving the rows to G01 makes the audit check G01's adjustment period, which the next
		// line closes.
		DB.execute(null, "update t_bcm_rptadjustdata set fentityid = 31102, folaporg = 'G01' where fadjustid = 37031");
		DB.execute(null, "update t_bcm_periodsetting set fentrystatus = '0' where fid = 33101");
		flow(AdjustOperTypeEnum.COMITOPERATION, 37031L);
		OperationResult audit = flow(AdjustOperTypeEnum.AUDITOPERATION, 37031L);
		// The period is reopened before the assert, so a failing assert cannot leave it closed for
		// other tests.
		DB.execute(null, "update t_bcm_periodsetting set fentrystatus = '1' where fid = 33101");
		assertTrue(audit.getAllErrorInfo().get(0).getMessage().contains("当前[G01]组织调整分录期间已关闭或未开启"), audit.toString());
	}

	@Test
	void aHeldMutexKeepsTheAdjustmentOutOfTheOperation() throws Exception {
		adjustment(37041L, "T041", "4");
		// The mutex is taken on another thread that then ends; the refusal below shows the lock is
		// still held, so this thread's submit is turned away.
		Thread other = new Thread(() -> kd.fi.bcm.business.adjust.AdjustmentServiceHelper.requestMutex(37041L));
		other.start();
		other.join();
		OperationResult result = flow(AdjustOperTypeEnum.COMITOPERATION, 37041L);
		assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("分录正在被其他用户操作"), result.toString());
		assertEquals("2", status(37041L));
		// The refused id is not among the successes.
		assertTrue(Collections.disjoint(result.getSuccessPkIds(), Collections.singleton(37041L)));
	}
}
