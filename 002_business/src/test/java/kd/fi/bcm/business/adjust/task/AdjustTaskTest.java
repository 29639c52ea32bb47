/*
 * Runs an org-level adjustment task and the old-log purge task against the example model, both
 * through the shell and directly. The static run helper feeds command lines to a new Shell and
 * returns what that shell printed. loadModel loads the model SQL once, before any test.
 * CountingTask subclasses AbstractOrgTask and records, inside tryLock, the lock key, the template
 * parameter and the org permission, so the test can compare its list with an expected string.
 */
package kd.fi.bcm.business.adjust.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;
import kd.bos.shell.TaskCommands;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;

/**
 * The per-org unit of a batch creation and the scheduled purge of old logs (job C8) on the
 * example's model MA.
 */
class AdjustTaskTest {

	/**
	 * The path is relative to the working directory of the run, one level above the module.
	 */
	private static final String EXAMPLES = "../examples/";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "adjustments/model.sql");
	}

	/**
	 * Each call makes a new Shell with its own buffer, so the returned text holds only the output
	 * of these lines. Rows written by sql and task commands are later read back through
	 * QueryServiceHelper, so they outlive the shell.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes each printed line reach the buffer at once. UTF-8 here matches the
		// decoding on return, which keeps the Chinese text in expected output intact.
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		TaskCommands.register(shell);
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** A unit that records what it did for its org under the org's lock. */
	private static final class CountingTask extends AbstractOrgTask {

		/**
		 * Entries appear in the order tryLock ran its callback; the list stays empty if the
		 * callback never ran.
		 */
		private final List<String> done = new ArrayList<>();

		CountingTask(String orgId, String orgNumber) {
			super(new AdjustOperationContext(30L, 31902L, 32002L, 32102L), new AdjustBatchCreateParam().put("template", "T9"),
					new OrgTreeNode(orgId, orgNumber, orgNumber), new AdjRecordLog());
		}

		@Override
		public void excute() {
			// The key is "batch|" plus the org number, so G01 locks "batch|G01", and the callback
			// receives that same key.
			tryLock("batch|" + getOrgNode().getNumber(), key -> {
				// Builds key|template|permission, e.g. "batch|G01|T9|1" for G01 with template T9
				// and permission 1.
				done.add(key + "|" + getParam().get("template") + "|" + getOrgPerm(getOrgNode().getId()));
				getLog().addSuccessCount();
			});
		}
	}

	@Test
	void theOrgUnitWorksUnderItsLockWithTheOrgsPermission() throws Exception {
		assertTrue(run("js " + EXAMPLES + "adjustments/orgtask.js orgtask", "call $orgtask.excute",
				"rows bcm_adjustoperlog opertype,successcount,failedlog").contains("BATCHCREATE | 1 | MA|Actual|FY2023|M_M01|G01 template T01 permission 1 cached 华东集团"));
		// G01 (id 31102) gets permission 1 and E02 (id 31104) gets 3, both read by getOrgPerm from
		// the node's id.
		CountingTask g01 = new CountingTask("31102", "G01");
		g01.excute();
		assertEquals("[batch|G01|T9|1]", g01.done.toString());
		CountingTask e02 = new CountingTask("31104", "E02");
		e02.excute();
		assertEquals("[batch|E02|T9|3]", e02.done.toString());
	}

	@Test
	void thePurgeDropsOnlyOldLogsOfWritingIntoTheCube() throws Exception {
		// Shell error lines start with "!", so the next check fails on any error printed by the
		// load or the purge.
		String out = run("sql " + EXAMPLES + "adjustments/oldlogs.sql", "task kd.fi.bcm.business.adjust.task.AdjustOlapLogClearTask");
		assertTrue(!out.contains("\n!"), out);
		List<String> left = new ArrayList<>();
		// Rows left for model 30, ordered by id; only G01 and A009 may remain after the purge.
		QueryServiceHelper.query("bcm_error_log", "number", new QFilter("model", "=", 30L).toArray(), "id")
				.forEach(r -> left.add(r.getString("number")));
		assertEquals("[G01, A009]", left.toString());
	}
}
