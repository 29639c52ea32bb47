package kd.fi.bcm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The upgrade of the relation types of investment elimination templates (job G3): on the
 * example's model INV, T02 (type 1) and T03 (type 4) have no relation type id yet.
 */
class InvTemplateRelationTypeUpgradeServiceTest {

	@BeforeAll
	static void loadModel() throws Exception {
		// The shell's output is discarded; only the tables the two SQL files load are used by the
		// test.
		Shell shell = new Shell(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
		shell.execute("sql ../examples/investment/model.sql");
		shell.execute("sql ../examples/investment/invest.sql");
	}

	/**
	 * Reads the relation type id that the upgrade stored on the template with the given id.
	 */
	private static long typeId(long template) {
		return QueryServiceHelper.queryOne("bcm_invelimtemplate", "invrelatypebase", new QFilter("id", "=", template).toArray())
				.getLong("invrelatypebase");
	}

	@Test
	void templatesGetTheStaticTypeOfTheirNumber() throws Exception {
		// a template of another model, and one whose number no static type has, keep 0
		DB.execute(null, "insert into t_bcm_invelimtemplate (fid, fbillno, fmodelid, finvrelatype, finvrelatypeid) values (?, ?, ?, ?, ?)",
				new Object[]{61491L, "X01", 61L, "2", 0L});
		DB.execute(null, "insert into t_bcm_invelimtemplate (fid, fbillno, fmodelid, finvrelatype, finvrelatypeid) values (?, ?, ?, ?, ?)",
				new Object[]{61492L, "X02", 60L, "ZZ", 0L});
		// Upgrades model 60 only, so template 61491 of model 61 is untouched by this call.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Shell(new PrintStream(out, true, "UTF-8"))
				.execute("call kd.fi.bcm.business.upgrade.InvTemplateRelationTypeUpgradeService().upgradeByModel 60");
		assertEquals(61001L, typeId(61402L));
		assertEquals(61004L, typeId(61403L));
		assertEquals(61002L, typeId(61401L));
		assertEquals(0L, typeId(61492L));
		assertEquals(0L, typeId(61491L));
		// Even the full upgrade leaves the other model's template 61491 at 0.
		assertTrue(new InvTemplateRelationTypeUpgradeService().upgrade().get("success").equals(Boolean.TRUE));
		assertEquals(0L, typeId(61491L));
	}
}
