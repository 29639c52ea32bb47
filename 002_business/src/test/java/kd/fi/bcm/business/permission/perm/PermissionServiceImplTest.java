/*
 * Checks the member data permissions of the administrator, read through the shared
 * PermissionServiceImpl singleton, through per-model handlers from getInstance(model), and through
 * MemberPermHelper in the shell. load adds dimensions to the example: accounts on model 20 closed
 * by default, an entity tree on model 30 administered by user 1, and a permission row on custom
 * property value 77 that member 2202 carries. numbers runs a returned QFilter against a member
 * tree, so filters are checked by the members they actually select.
 */
package kd.fi.bcm.business.permission.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.strategy.OnlySelfControl;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * L2, the administrator's member data permissions on the example's data (examples/permission/perm.sql)
 * plus a few dimensions of its own: R01's accounts closed by default, P01 administered by the
 * administrator, custom property values on R01's orgs.
 */
class PermissionServiceImplTest {

	/**
	 * The org and account member trees named by the calls below.
	 */
	private static final String ORG = "bcm_entitymembertree";
	private static final String ACCOUNT = "bcm_accountmembertree";
	/**
	 * One singleton shared by every test; it takes the model and dimension on each call.
	 */
	private static final PermissionService SERVICE = PermissionServiceImpl.getInstance();

	@BeforeAll
	static void load() throws Exception {
		// Runs first, so the script below can add to and update rows of the example data.
		run("sql ../examples/permission/perm.sql");
		// Model 20 gets an account dimension with default perm '3'. Model 30 gets an entity
		// dimension whose model permission names user 1. Member 2202 gets property value 77, which
		// the memberperm row marked fiscustomprop = 1 covers.
		kd.bos.db.DB.runScript(String.join("\n",
				"insert into t_bcm_dimension (fid, fnumber, fmodelid, fmembermodel, fdefaultperm) values (202, 'Account', 20, 'bcm_accountmembertree', '3');",
				"insert into t_bcm_accountmembertree (fid, fnumber, flongnumber, fparentid, fmodelid, fdimensionid) values",
				"  (3201, 'Account', 'Account', 0, 20, 202), (3202, 'ExchangeRate', 'Account!ExchangeRate', 3201, 20, 202),",
				"  (3203, 'EndRate', 'Account!ExchangeRate!EndRate', 3202, 20, 202), (3204, 'A100', 'Account!A100', 3201, 20, 202);",
				"insert into t_bcm_dimension (fid, fnumber, fmodelid, fmembermodel, fdefaultperm) values (301, 'Entity', 30, 'bcm_entitymembertree', '3');",
				"insert into t_bcm_entitymembertree (fid, fnumber, flongnumber, fparentid, fmodelid, fdimensionid) values (2301, 'Entity', 'Entity', 0, 30, 301);",
				"insert into t_bcm_modelperm (fid, fmodelid) values (605, 30);",
				"insert into t_bcm_modelpermentry (fentryid, fid, fseq, feusersid) values (6051, 605, 1, 1);",
				"update t_bcm_entitymembertree set fdpropertyid3 = 77 where fid = 2202;",
				"insert into t_bcm_memberperm (fid, fusersid, frange, fpermission, fmodelid, fmembertype, fmember, fdimensionid, fiscustomprop) values",
				"  (5101, 1, '10', '2', 20, 'bcm_entitymembertree', 77, 201, 1);"));
	}

	/**
	 * Returns the whole transcript of the lines run on a new Shell.
	 */
	private static String run(String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** The members of the model's tree that pass the filter, as NUMBER#ID. */
	private static Set<String> numbers(String tree, long model, QFilter filter) {
		// The model filter keeps other models' trees out. NUMBER#ID tells members apart that share
		// a number, such as E01#2103 and E01#2107.
		return QueryServiceHelper.query(tree, "number,id", new QFilter[] { filter, new QFilter("model", "=", model) }).stream()
				.map(r -> r.getString("number") + "#" + r.getLong("id")).collect(Collectors.toCollection(TreeSet::new));
	}

	/**
	 * Sorted sets make results comparable whatever order the service returns.
	 */
	private static Set<Long> ids(Long... ids) {
		return new TreeSet<>(Arrays.asList(ids));
	}

	@Test
	void givesEachOrgTheAdministratorsPermission() throws Exception {
		// The arguments are tree, model 10, the member ids and dimension 101. The output is a map
		// from each id to its permission.
		String out = run("call kd.fi.bcm.business.serviceHelper.MemberPermHelper.getPermByMemberIds \"" + ORG
				+ "\" 10 [2101,2102,2103,2104,2105,2106,2107] 101");
		// 2102 can be written, 2103, 2104 and 2107 can only be read, and the rest have none.
		assertTrue(out.contains("= {2101:\"NOPERM\",2102:\"READWRITE\",2103:\"READONLY\",2104:\"READONLY\","
				+ "2105:\"NOPERM\",2106:\"NOPERM\",2107:\"READONLY\"}"), out);
	}

	@Test
	void aModelAdministratorMayWriteEveryMember() {
		// User 1 administers model 30, so all of 2301 is writable, and for that reason it does not
		// count as read-only.
		assertTrue(SERVICE.isAllWritePerm(30L, 301L, ORG, Collections.singletonList(2301L)));
		assertFalse(SERVICE.isAllReadPerm(30L, 301L, ORG, Collections.singletonList(2301L)));
		// "1 = 1" selects every row, and "1 = 2" selects none.
		assertEquals("1 = 1", SERVICE.getReadOrWritePermFilter(30L, 301L, ORG, "id").toString());
		assertEquals("1 = 2", SERVICE.getNoPermFilter(30L, 301L, ORG, "id").toString());
		assertFalse(SERVICE.existsNoPermMember(30L, 301L));
	}

	@Test
	void filtersListTheMembersWithOrWithoutTheWantedPermission() {
		// The two filters split model 10's tree along the map above: readable or writable members
		// on one side, NOPERM members on the other.
		assertEquals(new TreeSet<>(Arrays.asList("E01#2103", "E01#2107", "E02#2104", "G01#2102")),
				numbers(ORG, 10L, SERVICE.getReadOrWritePermFilter(10L, 101L, ORG, "id")));
		assertEquals(new TreeSet<>(Arrays.asList("E03#2106", "Entity#2101", "G02#2105")),
				numbers(ORG, 10L, SERVICE.getNoPermFilter(10L, 101L, ORG, "id")));
		// 2106 has no permission but appears because it is passed as an id to include.
		assertEquals(new TreeSet<>(Arrays.asList("E01#2103", "E01#2107", "E02#2104", "E03#2106", "G01#2102")),
				numbers(ORG, 10L, SERVICE.getHasPermFilterIncludeIds(10L, 101L, "id", Collections.singleton(2106L))));
	}

	@Test
	void rateAccountsAreAlwaysWritable() {
		// Of the four accounts only 3103 and 3104 are writable, so a list that holds 3102 is not
		// all writable.
		assertEquals(ids(3103L, 3104L), new TreeSet<>(SERVICE.matchWritePermMembers(10L, 102L, ACCOUNT,
				Arrays.asList(3101L, 3102L, 3103L, 3104L))));
		assertFalse(SERVICE.isAllWritePerm(10L, 102L, ACCOUNT, Arrays.asList(3104L, 3102L)));
		assertTrue(SERVICE.existsNoPermMember(10L, 102L));
		// Dimension 202 is closed by default, yet ExchangeRate and EndRate pass; Account and A100
		// do not.
		assertEquals(new TreeSet<>(Arrays.asList("EndRate#3203", "ExchangeRate#3202")),
				numbers(ACCOUNT, 20L, SERVICE.getHasPermFilterIncludeIds(20L, 202L, "id", Collections.emptySet())));
	}

	@Test
	void theStricterOfTwoSourcesCountsAndSharesFollowTheirMember() {
		// A handler bound to model 10 answers per dimension and member without being given the
		// model again.
		PermHandleService handler = PermissionServiceImpl.getInstance(10L);
		assertTrue(handler.hasWritePerm(101L, 2102L));
		assertTrue(handler.hasReadPerm(101L, 2104L));
		assertTrue(handler.hasReadPerm(101L, 2107L));
		assertTrue(handler.hasNoPerm(101L, 2105L));
		assertTrue(handler.hasNoOrReadPerm(101L, 2103L));
		assertFalse(handler.hasWriteOrReadPerm(101L, 2106L));
		// An unknown member is not reported as having no permission.
		assertFalse(handler.hasNoPerm(101L, 999L));
	}

	@Test
	void aDimensionsPermissionSetListsEachPermissionBesideTheDefault() {
		// The default is NOPERM, and the list holds one set per other permission.
		PermPackageList set = PermissionServiceImpl.getInstance(10L).getDimPermSet(101L);
		assertEquals(PermEnum.NOPERM, set.getDefaultPerm());
		Map<PermEnum, Set<Long>> byPerm = new HashMap<>();
		// Each entry is keyed by its permission, so two entries with the same permission would
		// keep only the later one.
		set.getList().forEach(p -> byPerm.put(p.perm, new TreeSet<>(p.getPermSet())));
		assertEquals(ids(2102L), byPerm.get(PermEnum.READWRITE));
		assertEquals(ids(2103L, 2104L, 2107L), byPerm.get(PermEnum.READONLY));
	}

	@Test
	void allOfAListMustMatchAndAnUnknownMemberMatchesNothing() {
		// All members must match: 2105 spoils the second list, and the unknown 999 spoils the
		// third.
		assertTrue(SERVICE.isAllReadOrWritePerm(10L, 101L, ORG, Arrays.asList(2102L, 2103L)));
		assertFalse(SERVICE.isAllReadOrWritePerm(10L, 101L, ORG, Arrays.asList(2102L, 2105L)));
		assertFalse(SERVICE.isAllNoOrReadPerm(10L, 101L, ORG, Arrays.asList(2103L, 999L)));
		// An empty list matches.
		assertTrue(SERVICE.isAllNoPerm(10L, 101L, ORG, Collections.emptyList()));
	}

	@Test
	void membersAreMatchedByNumberToo() {
		// G01 is writable, E01 and E02 are readable, and XX is unknown, so it appears in neither
		// result.
		assertEquals(Collections.singleton("G01"),
				SERVICE.matchWritePermMembersByNum(10L, 101L, ORG, Arrays.asList("G01", "E01", "E02", "XX")));
		assertEquals(new TreeSet<>(Arrays.asList("E01", "E02")), new TreeSet<>(
				SERVICE.matchReadPermMembersByNum(10L, 101L, ORG, Arrays.asList("G01", "E01", "E02", "XX"))));
	}

	@Test
	void aCustomPropertyValueCoversTheMembersCarryingIt() {
		// 2202 carries value 77, so the row on that value makes it readable, while 2201 stays
		// without permission.
		assertEquals(ids(2202L), new TreeSet<>(SERVICE.matchReadPermMembers(20L, 201L, ORG, Arrays.asList(2201L, 2202L))));
		assertEquals(ids(2201L), new TreeSet<>(SERVICE.matchNoPermMembers(20L, 201L, ORG, Arrays.asList(2201L, 2202L))));
	}

	@Test
	void aRangeCoversTheMembersItNames() throws Exception {
		// ranges.sql is loaded first in the same shell, so the query on dimension 103 sees its
		// ranges.
		String out = run("sql ../examples/permission/ranges.sql", "call kd.fi.bcm.business.serviceHelper.MemberPermHelper.getPermByMemberIds"
				+ " \"bcm_userdefinedmembertree\" 10 [2403,2404,2405,2406] 103");
		assertTrue(out.contains("= {2403:\"READWRITE\",2404:\"READONLY\",2405:\"READONLY\",2406:\"READONLY\"}"), out);
	}

	@Test
	void onlySelfCoversTheMemberOrTheMembersOfAPropertyValue() {
		OnlySelfControl control = new OnlySelfControl();
		// The false flag makes this item a plain member, so the scope is the member alone.
		MembBaseItem member = new MembBaseItem(ORG, 2105L, "G02", 10, false, 10L, null);
		assertEquals(Collections.singleton("G02#2105"), numbers(ORG, 10L, control.buildFilterByScope(member)));
		// The true flag makes id 77 a property value, so the scope is the members of model 20 that
		// carry it.
		MembBaseItem value = new MembBaseItem(ORG, 77L, "", 10, true, 20L, null);
		assertEquals(Collections.singleton("R01E#2202"), numbers(ORG, 20L, control.buildFilterByScope(value)));
		Set<Object> matched = new TreeSet<>();
		// matchItems hands each covered item to the callback; here only 2202 arrives.
		control.matchItems(value, item -> matched.add(item.id));
		assertEquals(Collections.singleton(2202L), matched);
	}
}
