/*
 * Checks archiving through MergeArchiveExecutor and its reversal through
 * MergeCancelArchiveExecutor, reading each org's archivestatus back from bcm_mcstatus. Every test
 * that needs a starting state writes E01's (2103) farchivestatus itself, since tests share one
 * database and their order is not fixed. A submitted E01 is archived even when the unsubmitted E02
 * is in the same call, while a parent with an unsubmitted child archives nothing.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Archiving an org's data of a period and taking the archive back (H3), on the example's model M01:
 * G01 > E01 (submitted), E02 (not submitted).
 */
class MergeArchiveTest {

	private static final String EXAMPLES = "../examples/";

	@BeforeAll
	static void load() throws Exception {
		// Both SQL files run in one shell, model first, then the control data.
		run("sql " + EXAMPLES + "dimension/model.sql", "sql " + EXAMPLES + "mergecontrol/data.sql");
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
	 * Org numbers are passed empty. The messages still name E02, so the executors take numbers
	 * from elsewhere. Model, scenario, year and period are fixed to M01, Actual, FY2021 and M_M01.
	 */
	private static McContext ctx(long... orgIds) {
		List<SimpleItem> orgs = new ArrayList<>();
		for (long id : orgIds) {
			orgs.add(SimpleItem.newOne(id, ""));
		}
		return new McContext(SimpleItem.newOne(10L, "M01"), SimpleItem.newOne(6102L, "Actual"),
				SimpleItem.newOne(1003L, "FY2021"), SimpleItem.newOne(1102L, "M_M01"), orgs);
	}

	/**
	 * Reads one row's archivestatus by entity; callers trim it before comparing with "" or "D".
	 */
	private static String archiveStatus(long orgId) {
		return QueryServiceHelper.queryOne("bcm_mcstatus", "archivestatus",
				new kd.bos.orm.query.QFilter("entity", "=", orgId).toArray()).getString("archivestatus");
	}

	@Test
	void exampleArchivesAndCancels() throws Exception {
		// The three scripts run in one shell, in order, so the last one's cancel leaves E01
		// unarchived.
		String out = run("js " + EXAMPLES + "mergecontrol/archive_e01.js", "js " + EXAMPLES + "mergecontrol/archive_g01.js",
				"js " + EXAMPLES + "mergecontrol/cancel_e01_e02.js");
		assertTrue(out.contains("存在未提交的组织，本次不归档任何组织。"), out);
		assertTrue(out.contains("组织E02未归档，不能取消归档。"), out);
		assertEquals("", archiveStatus(2103L).trim());
	}

	@Test
	void submittedLeafIsArchivedOnceAndUnsubmittedRefused() {
		DB.execute(null, "update t_bcm_mcstatus set farchivestatus = '' where fentityid = 2103");
		// The result is an error naming E02, yet E01 alone is still archived ('D') and E02 keeps
		// its empty status.
		ResultBox first = new MergeArchiveExecutor().doSubmit(ctx(2103L, 2104L));
		assertTrue(first.isError());
		assertTrue(first.getMessageText().contains("E02"), first.toString());
		assertEquals("D", archiveStatus(2103L).trim());
		assertEquals("", archiveStatus(2104L).trim());
		// Archiving E01 a second time is not an error; the message only says it is already
		// archived.
		ResultBox again = new MergeArchiveExecutor().doSubmit(ctx(2103L));
		assertFalse(again.isError());
		assertTrue(again.getMessageText().contains("组织E01已归档"), again.toString());
	}

	@Test
	void parentWithUnsubmittedChildArchivesNothing() {
		DB.execute(null, "update t_bcm_mcstatus set farchivestatus = '' where fentityid = 2103");
		// The parent's unsubmitted child stops the whole call, so even the submitted E01 stays
		// unarchived.
		ResultBox result = new MergeArchiveExecutor().doSubmit(ctx(2102L));
		assertTrue(result.getErrorList().get(0).getMessage().contains("本次不归档任何组织"), result.toString());
		assertEquals("", archiveStatus(2103L).trim());
	}

	@Test
	void cancelTakesBackOnlyArchived() {
		DB.execute(null, "update t_bcm_mcstatus set farchivestatus = 'D' where fentityid = 2103");
		// E02 never archived gives a message, not an error, while E01's 'D' is cleared.
		ResultBox result = new MergeCancelArchiveExecutor().doSubmit(ctx(2103L, 2104L));
		assertFalse(result.isError());
		assertTrue(result.getMessageText().contains("组织E02未归档"), result.toString());
		assertEquals("", archiveStatus(2103L).trim());
	}
}
