/*
 * Runs RptOlapOrgUpgradeService over the adjustment example in a shell and checks the cube org and
 * merge node it writes on adjustment rows. Rows are prepared first so that one upgrade run covers
 * a wrong value, a missing value and a row it leaves alone. The second test checks the path rule
 * of AdjustCheckServiceHelper that gives the cube org of a row kept on the parent relation.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;

/**
 * The upgrade of the cube org and merge node of adjustment rows (job C10) on the example's model MA.
 */
class RptOlapOrgUpgradeServiceTest {

	@BeforeAll
	static void loadModel() throws Exception {
		// The output is discarded; this shell only loads the data.
		Shell shell = new Shell(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
		shell.execute("sql ../examples/adjustments/model.sql");
		shell.execute("sql ../examples/adjustments/adjust.sql");
	}

	private static DynamicObject row(long id) {
		return QueryServiceHelper.queryOne("bcm_rptadjustdata", "olaporg,merge", new QFilter("id", "=", id).toArray());
	}

	@Test
	void rowsGetTheirCubeOrgAndMergeNode() throws Exception {
		// an EJE row whose cube org is wrong, a RAdj row (A009) without one, a row of another currency
		DB.execute(null, "update t_bcm_rptadjustdata set folaporg = 'E01', fmergeid = 0 where fid = 34101");
		// A row marked '0' in fisdefaultcurrency with an empty cube org.
		DB.execute(null, "insert into t_bcm_rptadjustdata (fid, fadjustid, fentityid, fprocessid, fisdefaultcurrency, folaporg)"
				+ " values (39101, 34009, 31103, 31303, '0', '')");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		// The upgrade takes no model, so it covers all the loaded rows.
		shell.execute("call kd.fi.bcm.business.upgrade.RptOlapOrgUpgradeService().upgrade");
		assertTrue(out.toString("UTF-8").contains("\"success\":true"), out.toString("UTF-8"));
		// 34101's wrong 'E01' is replaced by 'G01_E01', and its merge node becomes 31102.
		assertEquals("G01_E01", row(34101L).getString("olaporg"));
		assertEquals(31102L, row(34101L).getLong("merge"));
		assertEquals("E01", row(34901L).getString("olaporg"));
		assertEquals(31103L, row(34901L).getLong("merge"));
		// The other-currency row keeps its empty cube org.
		assertEquals("", row(39101L).getString("olaporg"));
	}

	@Test
	void theCubeOrgOfARowKeptOnTheParentRelationIsTheMergeNodesChildOnItsPath() {
		// The result is the merge node joined by "_" to the next segment after it on the path: G01
		// in Entity!G01!E01!E011 gives G01_E01. It is empty when the merge node is last on the
		// path or not on it.
		assertEquals("G01_E01", AdjustCheckServiceHelper.getParentDirectChild("G01", "Entity!G01!E01!E011"));
		assertEquals("Entity_G01", AdjustCheckServiceHelper.getParentDirectChild("Entity", "Entity!G01"));
		assertEquals("", AdjustCheckServiceHelper.getParentDirectChild("G01", "Entity!G01"));
		assertEquals("", AdjustCheckServiceHelper.getParentDirectChild("G02", "Entity!G01!E01"));
	}
}
