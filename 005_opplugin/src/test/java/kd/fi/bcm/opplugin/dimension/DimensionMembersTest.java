/*
 * Runs member saves, an org import, a dimension web API, a picker form and utility calls through a
 * shell on the model loaded from two example scripts, and checks the output text and the stored
 * tree rows. The scripts load once for the class, so members saved by one test stay visible to the
 * others; E40, for one, is saved by two tests. orgSave builds the command for a new org under
 * parent 2102 and adds a first name record unless the caller supplies name records itself, while
 * nodes reads tree rows by a filter. Each run builds a new Shell, executes its lines in order and
 * returns the output decoded as UTF-8.
 */
package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The dimension jobs (F1, F3-F6; F2 in ModelDeleteTest) as the shell runs them on the example's model M01, and the rules
 * of the member saves they rest on.
 */
class DimensionMembersTest {

	/**
	 * Resolved against the working directory; the SQL scripts and orgs.csv are found through it.
	 */
	private static final String EXAMPLES = "../examples/";

	/**
	 * Runs once for the class, so every test shares the loaded model and each other's members.
	 */
	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "dimension/model.sql", "sql " + EXAMPLES + "dimension/members.sql");
	}

	/**
	 * Executes the lines in order on one Shell, so later lines see earlier saves, and returns all
	 * printed output as UTF-8 text.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** Saves a new org under G01; its first name record is the given name unless more sets them. */
	private static String orgSave(String number, String name, String more) throws UnsupportedEncodingException {
		// When the extra fields already hold namechangerds entries, no default record is added, so
		// the caller's rows are the only ones; otherwise the name gets one record effective
		// 2020-01-01.
		String names = more.contains("namechangerds") ? "" : " namechangerds[1].namerds=" + name
				+ " namechangerds[1].nameeffdate=2020-01-01";
		// Model 10, dimension 101, parent 2102 and scheme 301 must match rows in the loaded
		// scripts; the extra fields go last.
		return run("op bcm_entitymembertree save new model=10 dimension=101 parent=2102 cslscheme=301 storagetype=2 number="
				+ number + " name=" + name + names + " " + more);
	}

	/**
	 * Returns every matching row with the fields the tests check; an empty collection when none
	 * match.
	 */
	private static DynamicObjectCollection nodes(String tree, QFilter filter) {
		return QueryServiceHelper.query(tree, "id,number,longnumber,member.number,parent.number,isleaf", filter.toArray());
	}

	@Test
	void orgSaveMakesItsMemberAndLongNumber() throws Exception {
		String out = orgSave("E10", "一号公司", "currency=501");
		assertTrue(out.contains("result: success=true"), out);
		DynamicObject node = nodes("bcm_entitymembertree", new QFilter("number", "=", "E10")).get(0);
		// The long number joins dimension, parent and own number with "!", so E10 under G01 gives
		// Entity!G01!E10.
		assertEquals("Entity!G01!E10", node.getString("longnumber"));
		assertEquals("E10", node.getString("member.number"));
		// Parent 2102 must stop being a leaf once it has a child.
		assertFalse(nodes("bcm_entitymembertree", new QFilter("id", "=", 2102L)).get(0).getBoolean("isleaf"));
	}

	@Test
	void switchingOnTheOuterFlagOfAnInnerOrgKeepsItsIntercompanyMember() throws Exception {
		// Saved as an inner org so it gets an intercompany member; the second save edits the same
		// row by id to set the outer flag.
		orgSave("E40", "四号公司", "isinnerorg=true");
		long id = nodes("bcm_entitymembertree", new QFilter("number", "=", "E40")).get(0).getLong("id");
		String out = run("op bcm_entitymembertree save " + id + " isouterorg=true");
		assertTrue(out.contains("result: success=true"), out);
		// Joining every E40 row checks that exactly one intercompany member remains under
		// ICEntity; a second one would add a comma and another path.
		assertEquals("InternalCompany!ICTotal!ICEntity!E40", nodes("bcm_icmembertree", new QFilter("number", "=", "E40"))
				.stream().map(n -> n.getString("longnumber")).collect(Collectors.joining(",")));
	}

	@Test
	void memberNumbersAreUniqueIgnoringCaseAndWellFormed() throws Exception {
		// E20 is saved first so that e20 clashes with it only by letter case.
		orgSave("E20", "二号公司", "");
		assertTrue(orgSave("e20", "重复", "").contains("“编码”已存在。"));
		// A number opening with a dot is refused by the format check.
		assertTrue(orgSave(".E21", "点开头", "").contains("组织维度成员编码只可包含"));
		// The name is an empty quoted string, so the save sees an empty name.
		assertTrue(orgSave("E22", "\"\"", "").contains("名称不能为空。"));
		// The same empty-name rule is checked on a scene member.
		assertTrue(run("op bcm_scenemembertree save new model=10 dimension=106 number=S1 name=\"\" parent=6101 storagetype=2")
				.contains("名称不能为空。"));
	}

	@Test
	void nameRecordDatesMustRiseFromTheFirstRow() throws Exception {
		// Record 2's date is earlier than record 1's, so the message names record 2.
		String out = orgSave("E30", "三号公司", "namechangerds[1].namerds=旧名 namechangerds[1].nameeffdate=2021-01-01 "
				+ "namechangerds[2].namerds=新名 namechangerds[2].nameeffdate=2020-06-01");
		assertTrue(out.contains("第 2 条记录的生效日期必须大于上一条记录的生效日期"), out);
	}

	@Test
	void userDefinedSequenceAddsChildren() throws Exception {
		// isseq with cusseq 2 creates children P05_1 and P05_2; sorting makes the joined list
		// independent of row order.
		String out = run("op bcm_userdefinedmembertree save new model=10 dimension=108 number=P05 name=序列 parent=8101 storagetype=2 isseq=true cusseq=2");
		assertTrue(out.contains("result: success=true"), out);
		assertEquals("P05_1,P05_2", nodes("bcm_userdefinedmembertree", new QFilter("parent.number", "=", "P05")).stream()
				.map(n -> n.getString("number")).sorted().collect(Collectors.joining(",")));
		// A sequence count of 0 is refused with a request for a number.
		assertTrue(run("op bcm_userdefinedmembertree save new model=10 dimension=108 number=P06 name=无序号 parent=8101 storagetype=2 isseq=true cusseq=0")
				.contains("请输入序号"));
	}

	@Test
	void fiscalYearPrefixOnlyRefusedUnderGeneralYears() throws Exception {
		// FY2030 under parent 1001 is accepted, while FY31 under 1004, the general-years parent,
		// is refused for its FY prefix.
		String root = run("op bcm_fymembertree save new model=10 dimension=104 number=FY2030 name=2030 parent=1001 storagetype=2 addtext=addnew listselectedrowid=1001");
		assertTrue(root.contains("result: success=true"), root);
		String general = run("op bcm_fymembertree save new model=10 dimension=104 number=FY31 name=31 parent=1004 storagetype=2 addtext=addnew listselectedrowid=1004");
		assertTrue(general.contains("一般财年成员的成员编码不可以“FY”作为前缀"), general);
	}

	@Test
	void orgImportTakesGoodRowsAndSyncsIntercompany() throws Exception {
		// The sheet yields 12 rows, 5 imported and 7 refused, each refusal reported by row; row 6
		// is refused over its parent X99.
		String out = run("import bcm_entitymembertree kd.fi.bcm.formplugin.dimension.batchimp.OrgDimensionBatchImport "
				+ EXAMPLES + "dimension/orgs.csv KEY_MODEL_ID=10");
		assertTrue(out.contains("12 rows, 5 imported, 7 failed"), out);
		assertTrue(out.contains("row 6: 上级组织“X99”不存在。"), out);
		// Imported E03 must get an intercompany member under ICOEntity.
		assertEquals("InternalCompany!ICTotal!ICOEntity!E03",
				nodes("bcm_icmembertree", new QFilter("number", "=", "E03")).get(0).getString("longnumber"));
		// Reads model M01's member cache, so the import has to reach the cache as well as the
		// tables: G02's children, sorted, are E02 and E03.
		IDNumberTreeNode g02 = MemberReader.findMemberByNumber("M01", "Entity", "G02");
		assertEquals("E02,E03", g02.getChildren().stream().map(IDNumberTreeNode::getNumber).sorted()
				.collect(Collectors.joining(",")));
	}

	@Test
	void orgImportKeepsTheOuterOrgFlagOfAnExistingOrg() throws Exception {
		// Makes sure E40 exists, so the import row updates an existing org.
		orgSave("E40", "四十号公司", "currency=501");
		// A one-row sheet with a header; the row sets isouterorg true for E40 under G01 with
		// currency CNY.
		Path sheet = Files.createTempFile("orgs", ".csv");
		Files.write(sheet, ("number,name,simplename,parent.number,storagetype,currency.number,isouterorg\n"
				+ "E40,四十号公司,,G01,,CNY,true\n").getBytes("UTF-8"));
		String out = run("import bcm_entitymembertree kd.fi.bcm.formplugin.dimension.batchimp.OrgDimensionBatchImport "
				+ sheet.toAbsolutePath() + " KEY_MODEL_ID=10");
		assertTrue(out.contains("1 rows, 1 imported, 0 failed"), out);
		// The outer-org flag on the entity part must still be true after the import.
		assertTrue(QueryServiceHelper.queryOne("bcm_entitymembertree", "entitypart.isouterorg",
				new QFilter("number", "=", "E40").toArray()).getBoolean("entitypart.isouterorg"));
	}

	@Test
	void dimensionListServesOneModelOrRefuses() throws Exception {
		// The first call names model R01 and gets its dimension list, opening with Entity; the
		// second omits the number and must be refused with the modelNumber message.
		String out = run("webapi kd.fi.bcm.formplugin.dimension.GetDimensionServerPlugin {\"number\":\"R01\",\"reportType\":\"2\"}",
				"webapi kd.fi.bcm.formplugin.dimension.GetDimensionServerPlugin {\"reportType\":\"1\"}");
		assertTrue(out.contains("\"success\":true,\"errorCode\":\"0\",\"data\":[{\"number\":\"Entity\""), out);
		assertTrue(out.contains("param modelNumber is required."), out);
	}

	@Test
	void pickerListsTheChosenSubtree() throws Exception {
		// Clicking node 2103 lists that subtree, one row for E01; the second open gives no entity,
		// and dimId 102 brings up bcm_icmembertree, where node 3102 lists ICOEntity with id 3104.
		String out = run("open bcm_ltreerlist kd.fi.bcm.formplugin.dimension.LTreeRListPlugin entity=bcm_entitymembertree KEY_MODEL_ID=10 dimId=101 isIncludeVar=false",
				"click treeleft 2103", "show", "close");
		assertTrue(out.contains("entity=bcm_entitymembertree, rows=1"), out);
		assertTrue(out.contains("| 2103 | E01 |"), out);
		out = run("open bcm_ltreerlist kd.fi.bcm.formplugin.dimension.LTreeRListPlugin KEY_MODEL_ID=10 dimId=102 isIncludeVar=false",
				"click treeleft 3102", "show", "close");
		assertTrue(out.contains("entity=bcm_icmembertree") && out.contains("| 3104 | ICOEntity |"), out);
	}

	@Test
	void sortOrderFollowsTheTreeAndWritableCombinations() throws Exception {
		// For the path Entity, G01, E01 under scheme 301 the sequence map numbers Entity 1 and G01
		// 2; both later checks must print false.
		String out = run("call kd.fi.bcm.business.util.DimMemberSortUtil.getMemberNumber2SequenceMap 10 Entity 301 [\"Entity\",\"G01\",\"E01\"]",
				"call kd.fi.bcm.business.util.EffectCombChecker(10).checkBpCanWrite true SRPT",
				"call kd.fi.bcm.business.util.EffectCombChecker(10).checkCWP EIRpt CWP");
		assertTrue(out.contains("\"Entity\":1"), out);
		assertTrue(out.contains("\"G01\":2"), out);
		// The shell echoes each command after "> " and prints its result after "= ", so this text
		// ties the second false to the checkCWP line and the first to checkBpCanWrite.
		assertTrue(out.contains("= false\n> call kd.fi.bcm.business.util.EffectCombChecker(10).checkCWP EIRpt CWP\n= false"), out);
	}

	@Test
	void orgNamesFollowTheirDates() throws Exception {
		// Org 2103 of model 10 is asked for with two different id pairs, and each call must print
		// the name in effect for its pair, so the two names differ.
		String out = run("call kd.fi.bcm.formplugin.util.OrgUtils.getOrgChangeName2Map 10 1002 1102 [2103]",
				"call kd.fi.bcm.formplugin.util.OrgUtils.getOrgChangeName2Map 10 1003 1103 [2103]");
		assertTrue(out.contains("{2103:\"华东分公司\"}"), out);
		assertTrue(out.contains("{2103:\"华东公司\"}"), out);
	}
}
