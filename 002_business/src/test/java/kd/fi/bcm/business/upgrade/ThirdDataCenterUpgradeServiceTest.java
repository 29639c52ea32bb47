/*
 * Checks how ThirdDataCenterUpgradeService and AppendPermItemAuthUpgradeUtil copy permission items
 * from the data source page to the data center. Holders of the source item in roles and in user
 * permissions gain the target items. One test runs the upgrade twice in one shell and counts rows
 * to show that nothing is added twice. The other calls the utility with a failing mapping, an
 * empty one and a good one, and reads the report it writes into a StringBuilder. All tests share
 * the data that loadPermissions loads once.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.util.AppendPermItemAuthUpgradeUtil;

/**
 * The upgrade of the third-party data center's permission items (I5) as the shell runs it on the
 * example's permissions: a role and the administrator hold the data source page's query item.
 */
class ThirdDataCenterUpgradeServiceTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * The shell passes these four values to afterExecuteSqlWithResult as they stand.
	 */
	private static final String UPGRADE = "call kd.fi.bcm.business.upgrade.ThirdDataCenterUpgradeService()"
			+ ".afterExecuteSqlWithResult 1.0 1 bcm upgrade.sql";

	@BeforeAll
	static void loadPermissions() {
		// The three integration scripts are loaded in order in one shell.
		run("sql " + EXAMPLES + "integration/model.sql", "sql " + EXAMPLES + "integration/schemes.sql",
				"sql " + EXAMPLES + "integration/more.sql");
	}

	/**
	 * Returns the transcript of the lines run on a new Shell.
	 */
	private static String run(String... lines) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true));
		for (String line : lines) {
			shell.execute(line);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Counts the rows of a role or user-permission entity that hold the item for the given form.
	 */
	private static int items(String entity, String table, String item) {
		return QueryServiceHelper.query(entity, "id", new QFilter("entryentity.entitytype", "=", table)
				.and("entryentity.permitem", "=", item).toArray()).size();
	}

	@Test
	void holdersOfTheQueryItemGetTheDataCentersItemsOnce() {
		// Running twice and then finding each count at 1 shows the second run adds no duplicates.
		String out = run(UPGRADE, UPGRADE);
		// The printed result map must show success together with the warning level.
		assertTrue(out.contains("= {\"el\":\"warning\",\"success\":true}"), out);
		// The role and the user permission each gain both the data center items.
		assertEquals(1, items("perm_role", "bcm_tdp_datacenter", "47150e89000000ac"));
		assertEquals(1, items("perm_role", "bcm_tdp_datacenter", "47156aff000000ac"));
		assertEquals(1, items("perm_userperm", "bcm_tdp_datacenter", "47150e89000000ac"));
		assertEquals(1, items("perm_userperm", "bcm_tdp_datacenter", "47156aff000000ac"));
	}

	@Test
	void aFailingMappingIsReportedAndTheOthersStillRun() {
		StringBuilder info = new StringBuilder();
		// Each mapping is source form, source item, target form, target item and application. An
		// empty mapping sits between the failing first one and the third one.
		boolean ok = AppendPermItemAuthUpgradeUtil.upgrade(Arrays.asList(
				new Object[]{"bcm_datasourceedit", "47150e89000000ac", "bcm_tdp_datacenter", "ITEM-WITH-AN-ID-FAR-TOO-LONG-FOR-ITS-COLUMN", null},
				new Object[0],
				new Object[]{"bcm_datasourceedit", "47150e89000000ac", "bcm_other", "47150e89000000ac", "1BCMAPP0CM01"}), info);
		// One failed mapping makes the whole result false.
		assertFalse(ok);
		// The failing mapping is reported by its source and target, followed by the cause.
		assertTrue(info.toString().contains("bcm_datasourceedit/47150e89000000ac -> bcm_tdp_datacenter/ITEM-WITH-AN-ID-FAR-TOO-LONG-FOR-ITS-COLUMN: "),
				info.toString());
		// The third mapping still runs, and its report line counts one role and one user.
		assertTrue(info.toString().contains("-> bcm_other/47150e89000000ac: roles 1, users 1"), info.toString());
		// The application given in the mapping is written as the bizapp of the new row.
		assertEquals("1BCMAPP0CM01", QueryServiceHelper.queryOne("perm_userperm", "entryentity.bizapp",
				new QFilter("entryentity.entitytype", "=", "bcm_other").toArray()).getString("entryentity.bizapp"));
	}
}
