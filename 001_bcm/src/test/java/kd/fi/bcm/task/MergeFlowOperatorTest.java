package kd.fi.bcm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The merge-flow steps of a dispatch plan (H5) as the shell's task action runs them on RM01: the
 * example's plan P04 (submit, archive, send back, cancel the archive) and the choices of a step's
 * parameters (the flow of the converted data, an unknown action, no org left).
 */
class MergeFlowOperatorTest {

	private static final String EXAMPLES = "../examples/";
	private static final String TASK = "task kd.fi.bcm.task.IntelligentScheduleTask planId=";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "rules/model.sql", "sql " + EXAMPLES + "rules/merge.sql", "sql " + EXAMPLES + "rules/rules.sql",
				"sql " + EXAMPLES + "dispatch/plans.sql", "sql " + EXAMPLES + "dispatch/mergeflow.sql");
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
	 * Trimmed so a blank status compares as "".
	 */
	private static String field(String org, String field) {
		return QueryServiceHelper.queryOne("bcm_mcstatus", field, new QFilter("entity.number", "=", org)
				.and("model", "=", 9000L).toArray()).getString(field).trim();
	}

	/** A one-step plan (strategy 0) of a merge-flow parameter row on the orgs, action and currency flag. */
	private static void plan(long id, String orgs, int action, String currency) {
		DB.runScript("insert into t_bcm_dspparamentity (fid, fmodelid, fyearid, fperiodid, fentity, fmergeflowstatus, fcomfortablecurrency) values ("
				+ id + ", 9000, 9403, 9452, '" + orgs + "', " + action + ", '" + currency + "');\n"
				+ "insert into t_bcm_dspplanentity (fid, fnumber, fmodelid, fscenarioid, fperiodtype, fstrategy) values (" + id + ", 'T" + id
				+ "', 9000, 9462, '1', '0');\n"
				+ "insert into t_bcm_dspplanentity_operationentry (fentryid, fid, fseq, foperationtype, foperationname, fexecparamid) values ("
				+ id + ", " + id + ", 1, '3', 'flow', " + id + ");\n");
	}

	@Test
	void examplePlanSubmitsArchivesRefusesTheBackAndCancelsTheArchive() throws Exception {
		// The closed E03 and the non-writable E04 are warned, and the step still succeeds.
		String out = run(TASK + "7504");
		assertTrue(out.contains("{\"seq\":1,\"operation\":\"流程提交\",\"status\":\"成功\",\"warnings\":[\"[E03]数据期间已关闭或未开启，无法进行操作。\",\"执行人无组织成员[E04]写入权限，请联系管理员。\"]}"), out);
		// Sending back is refused for the archived orgs.
		assertTrue(out.contains("\"operation\":\"流程打回\",\"status\":\"失败\""), out);
		assertTrue(out.contains("\"组织E01已归档。\",\"组织E02已归档。\""), out);
		assertEquals("C", field("E01", "flowstatus"));
		assertEquals("C", field("E02", "flowstatus"));
		// The last step cancelled the archive, leaving the status blank.
		assertEquals("", field("E01", "archivestatus"));
	}

	@Test
	void convertedFlowUnknownActionAndNoOrgLeft() throws Exception {
		// the flow of the converted data ("1": PC) is submitted, the own flow left as it is
		plan(7901, "[{\"id\":9202,\"scope\":90}]", 1, "1");
		String out = run(TASK + "7901");
		assertTrue(out.contains("\"status\":\"成功\""), out);
		assertEquals("C", field("E01", "pcflowstatus"));
		// an action code that is none of 1-4 does nothing and passes
		plan(7902, "[{\"id\":9203,\"scope\":10}]", 9, "0");
		assertTrue(run(TASK + "7902").contains("\"status\":\"成功\""));
		// only E03, whose period is closed: no org left, the step fails
		plan(7903, "[{\"id\":9205,\"scope\":10}]", 2, "0");
		assertTrue(run(TASK + "7903").contains("\"status\":\"失败\",\"warnings\":[\"[E03]数据期间已关闭或未开启，无法进行操作。\"]"));
	}
}
