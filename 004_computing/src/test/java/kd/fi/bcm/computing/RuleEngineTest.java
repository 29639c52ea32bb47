package kd.fi.bcm.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.olap.engine.Cube;
import kd.bos.shell.Shell;

/**
 * The rule-computing engine's jobs (A1, A2, A6, A9, A10) as the shell runs them on the example's
 * model RM01 and its rules, and the rules of scripts, scopes and members they rest on. The
 * business module is not on this module's class path: the rule batch runs with the currency as an
 * external member (see src/test/resources/rules/params.js), and the checks that call business
 * helpers (the context's rule guard, valid consolidation members) are tested in 002_business.
 */
class RuleEngineTest {

	/**
	 * A relative path: the examples are looked up one directory above the working directory.
	 */
	private static final String EXAMPLES = "../examples/";
	/**
	 * The members every test cell shares besides Entity and Account; cell() splits it back into
	 * key pairs.
	 */
	private static final String CTX = "Year:FY2021,Period:M_M01,Scenario:Actual,Currency:CNY,Process:IRpt";

	@BeforeAll
	static void loadModel() throws Exception {
		// Loads the model and its rules, writes E01's and E02's source values, then runs the
		// outline, engine and January context scripts under the names the tests use as $engine and
		// $jan.
		run("sql " + EXAMPLES + "rules/model.sql", "sql " + EXAMPLES + "rules/rules.sql",
				"cube RM01 set Entity:E01,Account:A101," + CTX + "=1000",
				"cube RM01 set Entity:E01,Account:A102," + CTX + "=200",
				"cube RM01 set Entity:E01,Account:A200," + CTX + "=700",
				"cube RM01 set Entity:E02,Account:A101," + CTX + "=800",
				"cube RM01 set Entity:E02,Account:A102," + CTX + "=33.33",
				"cube RM01 set Entity:E02,Account:A200," + CTX + "=500",
				"js " + EXAMPLES + "rules/outline.js outline", "js " + EXAMPLES + "rules/engine.js engine",
				"js " + EXAMPLES + "rules/context.js jan");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured in UTF-8 so the Chinese messages in it can be compared as text.
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** The script's value (or error) run by the example's engine in the context of E01, FY2021 M_M01. */
	private static String execute(String script) throws UnsupportedEncodingException {
		String out = run("call $engine.execute \"" + script + "\" $jan");
		// Drops the first line of output and keeps the result line, such as "= 500.0"; with no
		// line break the whole output is kept.
		return out.substring(out.indexOf('\n') + 1).trim();
	}

	private static Object cell(String entity, String account) {
		// The key has the same form as the cube's cell keys: each dimension name mapped to a
		// member number.
		SortedMap<String, String> key = new TreeMap<>();
		key.put("Entity", entity);
		key.put("Account", account);
		// "Year:FY2021" becomes the pair Year → FY2021.
		for (String part : CTX.split(",")) {
			key.put(part.split(":")[0], part.split(":")[1]);
		}
		for (Map.Entry<SortedMap<String, String>, Map<String, Object>> c : Cube.of("RM01").cells()) {
			if (c.getKey().equals(key)) {
				// Returned as text, so the tests compare "833.33" rather than a number.
				return c.getValue().get("FMONEY").toString();
			}
		}
		// No cell with this key in the cube.
		return null;
	}

	@Test
	void ruleBatchWritesTheCubeAndReturnsTheErrorsOfFailedRules() throws Exception {
		String out = run("js src/test/resources/rules/params.js params",
				"call kd.fi.bcm.computing.util.RuleExecuteServiceHelper.excuteScript4ReportParams RM01 $params \"CM\" true");
		// E02's cells (other tests write E01's)
		assertEquals("833.33", cell("E02", "A100"));
		// 833.33 is E02's A101 plus A102 (800 + 33.33); 333.33 is that amount less A200's 500.
		assertEquals("333.33", cell("E02", "A300"));
		// R04 imports LIB02 and calculates A500 = A300 - A400 (no tax in this run)
		assertEquals("333.33", cell("E02", "A500"));
		// only R05 fails, once: a rule that failed is not run again for the next org
		assertTrue(out.contains("= {9605:\"业务规则编码[R05],Param:Entity:E01"), out);
		assertTrue(out.contains("at 错误规则.js:1\\nbcm_userdefinedmembertree中找不到成员: unknownRate"), out);
	}

	@Test
	void oneScriptRunsWithOrWithoutAContext() throws Exception {
		// Gives E01 an A400 value for the context-free call to read back by a full address.
		run("cube RM01 set Entity:E01,Account:A400," + CTX + "=83.3");
		// With the empty context {} nothing is filled in, so the address names a member of every
		// dimension.
		assertEquals("= 83.3", run("call $engine.execute \"v('E@E01,A@A400,FY@FY2021,P@M_M01,S@Actual,C@CNY,V@IRpt')\" {}")
				.split("\n")[1]);
		// 700 − 700 + 500: the second argument of v() counts only when the cell has no value, as
		// A700 has none here.
		assertEquals("= 500.0", execute("v('A@A200') - v('A@A200', 0) + v('A@A700', 500)"));
		// save replaces A101's 1000 with 1100, and the same script already reads the new value:
		// 1100 + 200.
		assertEquals("= 1300.0", execute("save('A@A101', 1100); v('A@A101') + v('A@A102')"));
		// The saved value reaches the cube, not just the script.
		assertEquals("1100.0", cell("E01", "A101"));
		// the default import library is loaded only into runs with a context
		assertEquals("= 25.0", execute("taxOf(100)"));
		assertTrue(run("call $engine.execute \"taxOf(100)\" {}").contains("找不到成员: taxOf"));
	}

	@Test
	void scriptsNavigateMembersAndReadTheirProperties() throws Exception {
		// All the results are joined into one string so a single assertion covers every navigation
		// call.
		assertEquals("= E01,E02,E03|G01|A100,A101,A102|A101,A102|G01,E01,E02,E03|true,false|E02", execute(
				"function n(a) { var s = []; for (var i = 0; i < a.length; i++) s.push(a[i].number); return s.join(',') } "
						+ "[n(Entity.G01.children()), Entity.E01.parent().number, n(Account.A100.hierarchy()), n(A.A100.base()), "
						+ "n(Entity.Entity.descendant()), [E.E03.isDescendant('G01'), E.E01.isChild('E02')], Entity['!G01!E02'].number].join('|')"));
		// longNumber joins the path from the dimension root with "!".
		assertEquals("= Account!A100!A102|其他收入|-|~|LABEL|East|South|CNY|G01_E01|E01|FY2020|M_M02", execute(
				"[A.A102.longNumber, A.A102.name, A.A200.aggOprt, A.A300.aggOprt, A.Account.storageType, Entity.E01.region, "
						+ "Entity.E02.region, Entity.E01.EC, Entity.E01.getVirtualEntity(), ctx.E.number, ctx.FY.lastYear().number, "
						+ "ctx.P.lastPeriod().number].join('|')"));
		assertEquals("= true|false|true", execute("[Entity.isBase('E01', 'G01'), Entity.isBase('G01', 'Entity'), Entity.hasMember('E03')].join('|')"));
	}

	@Test
	void unknownMembersAndMalformedNamesAreRefused() throws Exception {
		// Each kind of bad reference has its own message: unknown number, unknown path, malformed
		// name, unknown context property.
		assertTrue(execute("Account.A999.number").contains("指定的维度Account成员编码A999不存在"));
		assertTrue(execute("Entity['!G01!E09']").contains("维度Entity中找不到成员: Entity!G01!E09"));
		assertTrue(execute("outline.tryGetNode('Entity.G01.E01')").contains("维度或维度成员的格式不正确：Entity.G01.E01"));
		assertTrue(execute("ctx.XY").contains("ctx not supported property [XY] operate"));
	}

	@Test
	void scopesJoinMembersAndTheContext() throws Exception {
		// m(s, d) gives "d:" and the sorted member numbers that scope s filters dimension d on, or
		// "d:-" when s has no filter on d.
		String members = "function m(s, d) { var it = s.getFilters().iterator(); while (it.hasNext()) { var f = it.next(); "
				+ "if (f.getName() == d) { var a = []; for (var i = 0; i < f.getValues().size(); i++) a.push(String(f.getValues().get(i))); "
				+ "return d + ':' + a.sort().join(',') } } return d + ':-' } ";
		assertEquals("= Account:A101,A102|Entity:E01", execute(members
				+ "var s = scope('Account[A101]', Entity.E01, [A.A102]); [m(s, 'Account'), m(s, 'Entity')].join('|')"));
		// a dimension the scope does not name is every member of the model but the excluded ones
		assertEquals("= Account:A100,A101,A300,A400,A500,Account", execute(members + "m(scope().except('Account[A102,A200]'), 'Account')"));
		// the scope a rule runs in: its own dimensions win over the context's, fix() adds a scope until endFix()
		assertEquals("= Account:A300|Entity:E02|Period:M_M01|Entity:E01", execute(members
				+ "fix(scope('Entity[E02]')); var r = runtimeScope(scope('Account[A300]')); endFix(); "
				+ "[m(r, 'Account'), m(r, 'Entity'), m(r, 'Period'), m(runtimeScope(), 'Entity')].join('|')"));
		// endFix() without an earlier fix() is refused.
		assertTrue(execute("endFix()").contains("endFix flag is not compared"));
		assertTrue(execute("scope('Account A101')").contains("the format of string: Account A101 is unSupport"));
	}

	@Test
	void outlineSearchesAndTestsFollowTheTree() throws Exception {
		assertEquals("= E01,E02,E03|E01,E03|true,true,false,true,true,true|G01,E03", execute(
				"function n(l) { var s = []; for (var i = 0; i < l.size(); i++) s.push(l.get(i).getNumber()); return s.join(',') } "
						+ "[n(outline.searchDescendants('Entity', 'G01')), n(outline.searchAttribute('Entity', 'region', 'East')), "
						+ "[outline.isMember('Entity@E01', scope('Entity[E01]')), outline.isParent('Entity@E01', scope('Entity[G01]')), "
						+ "outline.isChild('Entity@E01', scope('Entity[E02]')), outline.isAncest('Entity@E02', scope('Entity[Entity]')), "
						+ "outline.isSibling('Entity@E01', scope('Entity[E03]')), outline.isProperties('Entity', 'region', 'East', scope('Entity[E01]'))], "
						+ "[outline.searchProperties('Entity', 'PE', 'number', scope('Entity[E02]')), "
						+ "n(outline.searchRemove(outline.searchDescendants('Entity', 'G01'), scope('Entity[E01,E02]')))]].join('|')"));
	}

	@Test
	void batchesRunInSlicesAndRefuseAZeroThreshold() throws Exception {
		// batch.js prints one line for each of the checks below.
		String out = run("js " + EXAMPLES + "rules/batch.js");
		// Seven accounts in slices of three give 3 + 3 + 1.
		assertTrue(out.contains("batchConsume [A100, A101, A102] [A200, A300, A400] [A500]"), out);
		assertTrue(out.contains("pageConsume 0,1,2"), out);
		assertTrue(out.contains("handle [A300="), out);
		// A threshold of 0 is refused rather than run.
		assertTrue(out.contains("refused: param batchThreshold must exceed 0"), out);
	}

	@Test
	void memberTreeAndOrgVersionLookups() throws Exception {
		String helper = "call kd.fi.bcm.computing.util.TreeStructureServiceHelper.";
		String out = run(helper + "getLongNumber bcm_entitymembertree Entity E02 9000",
				helper + "getLongNumber bcm_entitymembertree Entity E09 9000", helper + "getParentOrgBaseNumber RM01 E01",
				helper + "getEntityBaseMemberid2Numbers [9203,9204]",
				"call kd.fi.bcm.computing.util.EntityVersioningUtil.getOrgBizInfo 9205 9000 9403 9452",
				"call kd.fi.bcm.computing.util.EntityVersioningUtil.getOrgBizInfo 9205 9000 9402 9452");
		assertTrue(out.contains("= Entity!G01!E02"), out);
		// A number missing from the dimension raises a KDBizException; it does not come back as
		// null.
		assertTrue(out.contains("! KDBizException: 维度Entity中不存在编码为E09的成员"), out);
		// The line break makes the match exact: the parent is G01 and nothing longer.
		assertTrue(out.contains("= G01\n"), out);
		assertTrue(out.contains("= {9203:\"E01\",9204:\"E02\"}"), out);
		// E03 at the end of January 2021: disposed of on 15 January; a year earlier: its first record
		assertTrue(out.contains("\"bizchangerds.changetype\":\"DISPOSE\""), out);
		assertTrue(out.contains("\"bizchangerds.changetype\":\"INITADD\""), out);
	}
}
