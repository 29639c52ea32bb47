/*
 * Loads the dimension scripts into one shell and deletes models 10 and 20 in a single operation,
 * then checks that only 20 succeeded, that both the existing-reports and the missing-permission
 * refusal messages appear, that model 10 remains and that no org members of model 20 are left.
 */
package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * Deleting models (job F2): a model with reports, or one the user may not manage, stays; another
 * goes with its members.
 */
class ModelDeleteTest {

	@Test
	void onlyAManagedModelWithoutReportsGoes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		shell.execute("sql ../examples/dimension/model.sql");
		shell.execute("sql ../examples/dimension/members.sql");
		shell.execute("op bcm_model delete 10 20");
		String text = out.toString("UTF-8");
		assertTrue(text.contains("succeeded=[20]"), text);
		assertTrue(text.contains("集团合并体系 已经存在报表记录，删除失败。"), text);
		assertTrue(text.contains("您没有 集团合并体系  体系的删除权限，删除失败。"), text);
		assertTrue(QueryServiceHelper.exists("bcm_model", new QFilter("id", "=", 10L).toArray()));
		assertFalse(QueryServiceHelper.exists("bcm_entitymembertree", new QFilter("model", "=", 20L).toArray()));
	}
}
