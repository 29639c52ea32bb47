/*
 * Runs change-type and share-case operations through the shell on the model loaded from two
 * investment scripts, and checks the relation-type, relation, structure and permission-class rows
 * they leave. The data persists across tests. relationType tells whether model 60 has a
 * categorized relation type with the given number. The last test writes a permission-class row and
 * a scope straight to the tables with DB.execute before deleting, so the delete sees them.
 */
package kd.fi.bcm.opplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * The investment operations of job G1 on the example's model INV: change types with their dynamic
 * relation types, and the delete of share cases.
 */
class InvestOperationsTest {

	/**
	 * Resolved against the working directory the tests run from.
	 */
	private static final String EXAMPLES = "../examples/";

	@BeforeAll
	static void loadModel() throws Exception {
		// Loads once for the class, so each test sees the others' changes.
		run("sql " + EXAMPLES + "investment/model.sql", "sql " + EXAMPLES + "investment/invest.sql");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static boolean relationType(String number) {
		// Only rows of model 60 with categorized '1' count.
		return QueryServiceHelper.exists("bcm_invrelatype", new QFilter("model", "=", 60L).and("number", "=", number)
				.and("categorized", "=", "1").toArray());
	}

	@Test
	void changeTypesAddAndDropTheirRelationTypes() throws Exception {
		// Saving change type QT must add a relation type QT with seqfield 8.
		String out = run("op bcm_invchangetype save new number=QT name=清算 model=60");
		assertTrue(out.contains("result: success=true"), out);
		assertTrue(relationType("QT"));
		assertEquals(8, QueryServiceHelper.queryOne("bcm_invrelatype", "seqfield",
				new QFilter("number", "=", "QT").toArray()).getInt("seqfield"));
		// Deleting change type 61102 must drop relation type HB, while ZZ stays.
		out = run("op bcm_invchangetype delete 61102");
		assertTrue(out.contains("result: success=true"), out);
		assertFalse(relationType("HB"));
		assertTrue(relationType("ZZ"));
	}

	@Test
	void changeTypeNumbersMustKeepTheRuleAndNotBeSystemCodes() throws Exception {
		// SLU is refused as a system code, and A..B is refused by the number-format check, leaving
		// no relation type.
		assertTrue(run("op bcm_invchangetype save new number=SLU name=本级 model=60").contains("SLU为系统默认编码,操作失败。"));
		String out = run("op bcm_invchangetype save new number=A..B name=两点 model=60");
		assertTrue(out.contains("模板编码不可包含半角数字"), out);
		assertFalse(relationType("A..B"));
	}

	@Test
	void deletingShareCasesDropsTheirRelationsAndClassUnlessReadOnly() throws Exception {
		// 62402 lacks write permission, so its relations stay; 62401 deletes with its relations,
		// report relations and structure-table rows.
		String out = run("op bcm_invsharecase delete 62402");
		assertTrue(out.contains("无股权方案写入权限。"), out);
		assertTrue(QueryServiceHelper.exists("bcm_invsharerela", new QFilter("sharecase", "=", 62402L).toArray()));
		out = run("op bcm_invsharecase delete 62401");
		assertTrue(out.contains("result: success=true"), out);
		for (String entity : new String[]{"bcm_invsharerela", "bcm_invsharerela_report", "bcm_invstructuretable"}) {
			assertFalse(QueryServiceHelper.exists(entity, new QFilter("sharecase", "=", 62401L).toArray()), entity);
		}
	}

	@Test
	void aWritableCaseInAClassGoesWithItsClassRecord() throws Exception {
		// Puts case 62403 in permission class 62303 and sets its scope to 2, so the delete must
		// remove its class record while 62402's stays.
		DB.execute(null, "insert into t_bcm_permclass_entity (fid, fmodelid, fentityname, fentityid, fpermclassid) values (?, ?, ?, ?, ?)",
				new Object[]{62312L, 60L, "bcm_invsharecase", 62403L, 62303L});
		DB.execute(null, "update t_bcm_invsharecase set fscope = '2' where fid = ?", new Object[]{62403L});
		String out = run("op bcm_invsharecase delete 62403");
		assertTrue(out.contains("result: success=true"), out);
		assertFalse(QueryServiceHelper.exists("bcm_permclass_entity", new QFilter("entityid", "=", 62403L).toArray()));
		assertTrue(QueryServiceHelper.exists("bcm_permclass_entity", new QFilter("entityid", "=", 62402L).toArray()));
	}
}
