/*
 * Checks BcmFunPermissionHelper's role grants, role and item deletions, visible-model lookups and
 * button checks against the permission example data. Jobs run two ways: through the Shell, as
 * "call" lines whose transcript echoes each command and then prints "= result" or "! exception",
 * and as direct static calls. load runs once for the class, so every test shares one database, and
 * rows one test writes stay for the others. roles and items read perm_userrole and perm_userperm
 * back as sorted strings, so assertions do not depend on row order.
 */
package kd.fi.bcm.business.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * The L1 jobs on the example's data (examples/permission/perm.sql) as the shell runs them: roles
 * granted and deleted, the models a user sees, the button check; and the rules they rest on.
 */
class BcmFunPermissionHelperTest {

	/**
	 * The shell calls a static method as this prefix plus the method name and its arguments, so
	 * each command line is CALL followed by a method name.
	 */
	private static final String CALL = "call kd.fi.bcm.business.permission.BcmFunPermissionHelper.";
	/**
	 * Application ids used as the bizapp keys of direct assignments; the deletion test reads them
	 * back from perm_userperm.
	 */
	private static final String CM_APP = "1BCMAPP0CM01";
	private static final String RPT_APP = "1BCMAPP0RPT1";
	private static final String EB_APP = "1BCMAPP00EB1";
	/**
	 * Permission item ids, compared verbatim against call results and stored rows.
	 */
	private static final String VIEW = "47150e89000000ac";
	private static final String AUDIT = "4715e1f1000000ac";

	@BeforeAll
	static void load() throws Exception {
		// The path is resolved against the working directory, which must sit one level below the
		// examples folder.
		run("sql ../examples/permission/perm.sql");
		// Users 5 to 9 join those of the script, so tests can start from users that hold no
		// grants.
		for (long user = 5; user <= 9; user++) {
			DB.execute(null, "insert into t_bos_user (fid, fnumber, fname) values (?, ?, ?)",
					new Object[] { user, "u" + user, "用户" + user });
		}
	}

	/**
	 * Each call builds a new Shell over a new buffer, so the returned text holds only the output
	 * of these lines, in order.
	 */
	private static String run(String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush with UTF-8 makes the buffer complete and decodable when toString("UTF-8")
		// reads the Chinese error messages.
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Each role row becomes "number@org", for example "cm_admin@10". The TreeSet sorts the strings
	 * and folds duplicates.
	 */
	private static Set<String> roles(long user) {
		return QueryServiceHelper.query("perm_userrole", "role.number,org", new QFilter("user", "=", user).toArray())
				.stream().map(r -> r.getString("role.number") + "@" + r.getLong("org")).collect(Collectors.toCollection(TreeSet::new));
	}

	/**
	 * Each entry row becomes "bizapp/permitem" for one user on one model; several applications on
	 * the same model give several strings.
	 */
	private static Set<String> items(long user, long model) {
		return QueryServiceHelper.query("perm_userperm", "entryentity.bizapp,entryentity.permitem",
				new QFilter[] { new QFilter("user", "=", user), new QFilter("org", "=", model) }).stream()
				.map(r -> r.getString("entryentity.bizapp") + "/" + r.getString("entryentity.permitem"))
				.collect(Collectors.toCollection(TreeSet::new));
	}

	@Test
	void grantsAndDeletesTheAdministratorRolesOfAModel() throws Exception {
		// Passing the transcript as the assertion message shows the shell output when the role set
		// differs. The CM grant is expected to bring rpt_admin as well as cm_admin.
		String out = run(CALL + "addAllRootPermByUser \"10\" \"5\" \"CM\"");
		assertEquals(new TreeSet<>(Arrays.asList("cm_admin@10", "rpt_admin@10")), roles(5), out);
		out = run(CALL + "delPermUserRoleByModelId 10");
		// "= 2" is the printed result of the delete and matches the two role rows added just
		// above.
		assertTrue(out.contains("= 2"), out);
		assertTrue(roles(5).isEmpty());
	}

	@Test
	void showsTheModelsAUserMaySee() throws Exception {
		// Grants go to u6 on model 20 and to u1 on model 30, and the cache is cleared before any
		// query, so the queries read the new rows instead of cached ones.
		String out = run(CALL + "addPermByModel \"20\" {\"bcm_rptadjust\":[\"" + VIEW + "\"]} \"6\"",
				CALL + "addPermByModel \"30\" {\"bcm_rptadjust\":[\"" + VIEW + "\"]} \"1\"",
				"call kd.bos.servicehelper.permission.PermissionServiceHelper.clearAllCache",
				CALL + "getRoleModel 6 \"DIM_BCM_MODEL\" \"RPT\" \"bcm_rptadjust\" \"" + VIEW + "\"",
				CALL + "getRoleModel 6 \"DIM_BCM_MODEL\" \"RPT\" \"bcm_rptadjust\" \"" + AUDIT + "\"",
				CALL + "getEffectiveByPermModel \"bcm_rptadjust\" \"RPT\"",
				CALL + "getEffectiveByPermModel \"bcm_rptadjust\" \"CM\"");
		// Matching the echoed command, a newline and "= [20]" ties the result to that exact call,
		// not to any later one.
		assertTrue(out.contains("getRoleModel 6 \"DIM_BCM_MODEL\" \"RPT\" \"bcm_rptadjust\" \"" + VIEW + "\"\n= [20]"), out);
		// u6 holds no audit item: not the set of the call before
		assertTrue(out.contains(AUDIT + "\"\n= []"), out);
		// The report lookup lists only model 30 and the consolidation lookup lists none.
		assertTrue(out.contains("\"RPT\"\n= [30]"), out);
		assertTrue(out.contains("\"CM\"\n= []"), out);
	}

	@Test
	void aPermissionGivenLaterIsSeenByTheNextRequest() throws Exception {
		// The same query runs once before the grant and once after the grant and the cache clear,
		// so both results show up in one transcript.
		String query = CALL + "getRoleModel 5 \"DIM_BCM_MODEL\" \"RPT\" \"bcm_rptadjust\" \"" + VIEW + "\"";
		String out = run(query, CALL + "addPermByModel \"20\" {\"bcm_rptadjust\":[\"" + VIEW + "\"]} \"5\"",
				"call kd.bos.servicehelper.permission.PermissionServiceHelper.clearAllCache", query);
		// The first result is empty, because u5 holds nothing on model 20 yet.
		assertTrue(out.contains(VIEW + "\"\n= []"), out);
		assertTrue(out.contains(VIEW + "\"\n= [20]"), out);
	}

	@Test
	void checksAButtonAgainstItsPermissionItem() throws Exception {
		// The last argument is passed as true, as in every direct assignment here.
		PermissionServiceHelper.userDirectAssignPerm(7L, "DIM_BCM_MODEL", 20L,
				ImmutableMap.of(RPT_APP, ImmutableMap.of("bcm_rptadjust", Collections.singletonList(AUDIT))), true);
		// The arguments are button, form, model, user and application type. u7 holds the audit
		// item only on model 20.
		String out = run(CALL + "checkPerm \"btn_audit\" \"bcm_rptadjust\" 20 7 \"rpt\"",
				CALL + "checkPerm \"btn_audit\" \"bcm_rptadjust\" 10 7 \"rpt\"");
		// A prompt right after the echoed command means the first check printed neither a result
		// nor an error.
		assertTrue(out.contains("20 7 \"rpt\"\n> "), out);
		// The model 10 check fails, and the shell prints the exception class and its message.
		assertTrue(out.contains("! KDBizException: 您没有此操作权限！"), out);
	}

	@Test
	void aButtonCheckPassesWithoutInputOrConfiguredItemAndForTheModelAdministrator() {
		// u8 holds nothing; u2 administers M01 (bcm_modelperm)
		BcmFunPermissionHelper.checkPerm(null, "bcm_rptadjust", 10L, 8L, "rpt");
		// A null user passes.
		BcmFunPermissionHelper.checkPerm("btn_audit", "bcm_rptadjust", 10L, null, "rpt");
		// btn_print passes for u8, who holds nothing, because it is not configured with an item.
		BcmFunPermissionHelper.checkPerm("btn_print", "bcm_rptadjust", 10L, 8L, "rpt");
		// u2 passes as administrator of the model.
		BcmFunPermissionHelper.checkPerm("btn_audit", "bcm_rptadjust", 10L, 2L, "rpt");
		// With a configured button, a real user and no administration, the check throws.
		assertThrows(KDBizException.class, () -> BcmFunPermissionHelper.checkPerm("btn_audit", "bcm_rptadjust", 10L, 8L, "rpt"));
	}

	@Test
	void aBudgetModelButtonIsCheckedInTheBudgetApplication() {
		PermissionServiceHelper.userDirectAssignPerm(9L, "DIM_BCM_MODEL", 40L,
				ImmutableMap.of(EB_APP, ImmutableMap.of("bcm_rptadjust", Collections.singletonList(AUDIT))), true);
		// "bgmd" checks the EB application, where u9's item lies. "rpt" looks in the report
		// application and throws.
		BcmFunPermissionHelper.checkPerm("btn_audit", "bcm_rptadjust", 40L, 9L, "bgmd");
		assertThrows(KDBizException.class, () -> BcmFunPermissionHelper.checkPerm("btn_audit", "bcm_rptadjust", 40L, 9L, "rpt"));
	}

	@Test
	void aConsolidationAdministratorAlsoAdministersReportsAndAReplacingAssignmentDropsTheOldModels() {
		// The CM assignment with true is expected to give report administration too. The RPT
		// assignment with false then keeps rpt_admin only on model 40, so rpt_admin@20 goes and
		// both cm_admin roles stay.
		BcmFunPermissionHelper.adminRoleAssignUserOrg(ImmutableMap.of(8L, Arrays.asList(20L, 40L)), ApplicationTypeEnum.CM,
				"DIM_BCM_MODEL", true);
		BcmFunPermissionHelper.adminRoleAssignUserOrg(ImmutableMap.of(8L, Collections.singletonList(40L)),
				ApplicationTypeEnum.RPT, "DIM_BCM_MODEL", false);
		assertEquals(new TreeSet<>(Arrays.asList("cm_admin@20", "cm_admin@40", "rpt_admin@40")), roles(8));
	}

	@Test
	void deletingAUsersPermissionsOfAnApplicationKeepsTheOthersAndConsolidationTakesReports() {
		// u6 gets one view row on model 40 under each of the three applications.
		PermissionServiceHelper.userDirectAssignPerm(6L, "DIM_BCM_MODEL", 40L, ImmutableMap.of(
				CM_APP, ImmutableMap.of("bcm_model", Collections.singletonList(VIEW)),
				RPT_APP, ImmutableMap.of("bcm_model", Collections.singletonList(VIEW)),
				EB_APP, ImmutableMap.of("bcm_model", Collections.singletonList(VIEW))), true);
		// Deleting for CM_APP also removes the RPT row and leaves only the EB one.
		BcmFunPermissionHelper.delPermByUser(40L, Collections.singletonList(6L), "DIM_BCM_MODEL", CM_APP);
		assertEquals(Collections.singleton(EB_APP + "/" + VIEW), items(6, 40));
		// A null dimension type with EB_APP removes the last row, so no perm_userperm header
		// remains for u6 on model 40.
		BcmFunPermissionHelper.delPermByUser(40L, Collections.singletonList(6L), null, EB_APP);
		assertFalse(QueryServiceHelper.exists("perm_userperm",
				new QFilter[] { new QFilter("user", "=", 6L), new QFilter("org", "=", 40L) }));
	}

	@Test
	void aFinancialDataModelLosesTheRowsOfOneApplication() {
		// Model 50 is a financial data model, so its rows carry DIM_DM_MODEL.
		DB.execute(null, "insert into t_fidm_model (fid, fnumber, fname) values (50, 'D01', '数据模型')");
		PermissionServiceHelper.userDirectAssignPerm(7L, "DIM_DM_MODEL", 50L, ImmutableMap.of(
				"2IFNVZ0SS0W4", ImmutableMap.of("bcm_model", Collections.singletonList(VIEW)),
				"2K++OWYYMS5J", ImmutableMap.of("bcm_model", Collections.singletonList(VIEW))), true);
		// Deleting with "far" removes the rows of the second application and keeps those of the
		// first.
		BcmFunPermissionHelper.dmDeletePermByModelId(50L, "far");
		assertEquals(Collections.singleton("2IFNVZ0SS0W4/" + VIEW), items(7, 50));
	}

	@Test
	void aPublicModelGivesEveryReportUserItsViewItems() {
		// u3 holds a report role, so is a user of the report application
		BcmFunPermissionHelper.addQueryRootPermByUser("30", ApplicationTypeEnum.RPT);
		// addQueryRootPermByUser is expected to create this row for u3 on model 30.
		DynamicObject row = QueryServiceHelper.queryOne("perm_userperm", "dimtype,entryentity.entitytype,entryentity.permitem",
				new QFilter[] { new QFilter("user", "=", 3L), new QFilter("org", "=", 30L) });
		// Joining the three fields gives one assertion that names the dimension, the form and the
		// item together.
		assertEquals("DIM_BCM_MODEL bcm_rptadjust " + VIEW, row.getString("dimtype") + " "
				+ row.getString("entryentity.entitytype") + " " + row.getString("entryentity.permitem"));
	}

	@Test
	void onlyVisibilityControlledUsersMindTheDataStatus() {
		// u2 administers M01, the administrator is a super user; u3 administers R01 and, like u9,
		// holds the visibility role on it
		DB.execute(null, "insert into t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) values (7109, 9, '34EB6C1I3ULI', 20, 'bcm_model')");
		// Administrators and super users skip the status check: u2 on model 10, u1 and u3 on model
		// 20.
		assertFalse(BcmFunPermissionHelper.needCheckMGStatus(2L, 10L));
		assertFalse(BcmFunPermissionHelper.needCheckMGStatus(1L, 20L));
		assertFalse(BcmFunPermissionHelper.needCheckMGStatus(3L, 20L));
		// Only u9, who holds the visibility role and does not administer model 20, must mind the
		// status.
		assertTrue(BcmFunPermissionHelper.needCheckMGStatus(9L, 20L));
		// u4 is not among the holders named above and is not checked.
		assertFalse(BcmFunPermissionHelper.needCheckMGStatus(4L, 20L));
	}

	@Test
	void theModelsOfAnAdministratorAreThoseHeAdministersAndHoldsPermissionsOn() {
		// These two rows make user 900 an administrator of model 40.
		DB.execute(null, "insert into t_bcm_modelperm (fid, fmodelid) values (690, 40)");
		DB.execute(null, "insert into t_bcm_modelpermentry (fentryid, fid, fseq, feusersid) values (6901, 690, 1, 900)");
		PermissionServiceHelper.userDirectAssignPerm(1L, "DIM_BCM_MODEL", 40L,
				ImmutableMap.of(CM_APP, ImmutableMap.of("bcm_model", Collections.singletonList(VIEW))), true);
		// The result is sorted, so the comparison does not depend on the service's order.
		List<Long> cm = BcmFunPermissionHelper.getSuperUserByPermModel(ApplicationTypeEnum.CM).stream().sorted()
				.collect(Collectors.toList());
		assertEquals(Collections.singletonList(40L), cm);
		// u1's items on model 40 lie only under CM_APP, so the report lookup finds nothing.
		assertTrue(BcmFunPermissionHelper.getSuperUserByPermModel(ApplicationTypeEnum.RPT).isEmpty());
	}
}
