/*
 * Imports linkage mapping rules with the shell's import command and checks the per-row messages
 * and what gets saved. Tests write rules as one-row CSV sheets: row() builds one JSON entry,
 * importRule() puts the entries and an optional effective range into a temp file and imports it
 * with importtype=new. The model is loaded once and imported rules stay in the database, so each
 * test uses rule numbers of its own. The example sheet covers an existing rule, a rule with too
 * few groups and a wrong audit trail member.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The import of linkage mapping rules (job C7) as the shell runs it on the example's model MA, and
 * the checks of a rule's rows.
 */
class LinkageMappingImportTest {

	/**
	 * Relative to the working directory of the test run.
	 */
	private static final String EXAMPLES = "../examples/";
	/**
	 * Column order matches what importRule writes: number, name, model, scenario, status, the
	 * entries JSON and the effective JSON.
	 */
	private static final String HEADER = "number,name,model.shownumber,scenario.number,status,entryentity,effective\n";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "adjustments/model.sql");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** A target or source row of a group on the account (intercompany ICNone, audit trail ATNone). */
	private static String row(int group, String type, Integer weight, String account) {
		// Quotes are doubled because the JSON sits inside a double-quoted CSV field. A null weight
		// leaves out both weight and operator, so row(2, "3", null, "2001") gives a row with no
		// weight key, as type 3 needs.
		return "{\"\"groupname\"\":\"\"G" + group + "\"\",\"\"groupnum\"\":" + group + ",\"\"linkagetype\"\":\"\"" + type + "\"\","
				+ (weight == null ? "" : "\"\"weight\"\":" + weight + ",\"\"operator\"\":\"\"+\"\",")
				+ "\"\"account\"\":{\"\"number\"\":\"\"" + account + "\"\"},\"\"changetype\"\":{\"\"number\"\":\"\"CT01\"\"},"
				+ "\"\"mycompany\"\":{\"\"number\"\":\"\"E01\"\"},\"\"intercompany\"\":{\"\"number\"\":\"\"ICNone\"\"},"
				+ "\"\"audittrial\"\":{\"\"number\"\":\"\"ATNone\"\"}}";
	}

	private static String importRule(String number, String effective, String... rows) throws Exception {
		// A new temp file per call, so rules never share a sheet.
		Path sheet = Files.createTempFile("linkage", ".csv");
		// Status is 1 and the entries go in one quoted "[...]" column; with effective null the
		// last column stays empty.
		Files.write(sheet, (HEADER + number + ",规则" + number + ",MA,Actual,1,\"[" + String.join(",", rows) + "]\","
				+ (effective == null ? "" : "\"[" + effective + "]\"") + "\n").getBytes(StandardCharsets.UTF_8));
		// The absolute path lets the shell find the file wherever it runs.
		return run("import bcm_linkagemapping kd.fi.bcm.formplugin.linkagemapping.LinkageMappingImport " + sheet.toAbsolutePath()
				+ " importtype=new");
	}

	@Test
	void theExampleSheetTakesOneRuleAndRefusesThree() throws Exception {
		String out = run("import bcm_linkagemapping kd.fi.bcm.formplugin.linkagemapping.LinkageMappingImport " + EXAMPLES
				+ "adjustments/linkage.csv importtype=new");
		// Four data rows; row numbers in the messages count the header as row 1.
		assertTrue(out.contains("4 rows, 1 imported, 3 failed"), out);
		assertTrue(out.contains("row 2: 本条数据已存在，无法新增"), out);
		assertTrue(out.contains("row 3: 至少需要两组数据"), out);
		assertTrue(out.contains("row 4: 审计线索成员不符合分录调整的审计线索要求"), out);
		DynamicObject rule = BusinessDataServiceHelper.loadSingle("bcm_linkagemapping", "id",
				new QFilter("number", "=", "LM01").toArray());
		assertEquals(2, rule.getDynamicObjectCollection("entryentity").size());
		// Entry index 1 is the second row of the rule, here on account 2001.
		assertEquals("2001", rule.getDynamicObjectCollection("entryentity").get(1).getString("account.number"));
		assertEquals("FY2023", rule.getDynamicObjectCollection("effective").get(0).getString("effectiveyear.number"));
	}

	@Test
	void groupsMustWeighAHundredAndTypeThreeRowsWeighNothing() throws Exception {
		// Group 2's target weights are 40 + 50 = 90, not 100, so the rule is refused.
		assertTrue(importRule("LW1", null, row(1, "1", 100, "6001"), row(2, "2", 40, "2001"), row(2, "2", 50, "1001"))
				.contains("组2目标权重和不等于100"));
		// A target row with weight 0 is outside the allowed range of 1 to 100.
		assertTrue(importRule("LW2", null, row(1, "1", 100, "6001"), row(2, "2", 0, "2001")).contains("联动类型为“目标”,权重需要填写数值1-100"));
		// Group 2 has a type 3 row with no weight and a type 2 row of 100, so its weight sum is
		// 100 and the rule imports.
		assertTrue(importRule("LW3", null, row(1, "1", 100, "6001"), row(2, "3", null, "2001"), row(2, "2", 100, "1001"))
				.contains("1 imported"));
		// The type 3 row is expected to be stored with a null weight, not with a default.
		assertEquals(1, QueryServiceHelper.query("bcm_linkagemapping_entry", "id",
				new QFilter("linkagetype", "=", "3").and("weight", "is null", null).toArray()).size());
	}

	@Test
	void rowsNeedDetailMembersOfTheModelAndTheirYearsAndPeriods() throws Exception {
		// "Account" is refused as not a detail member, while 7777 below gets the does-not-exist
		// message, so the two cases are told apart.
		assertTrue(importRule("LX1", null, row(1, "1", 100, "Account"), row(2, "2", 100, "2001")).contains("科目成员必须是明细节点"));
		assertTrue(importRule("LX2", null, row(1, "1", 100, "7777"), row(2, "2", 100, "2001")).contains("科目成员在系统中不存在"));
		// An effective range on year FY1999, which the model lacks, is refused by the fiscal year
		// check.
		assertTrue(importRule("LX3", "{\"\"applytype\"\":\"\"1\"\",\"\"yearscope\"\":\"\"1\"\",\"\"effectiveyear\"\":{\"\"number\"\":\"\"FY1999\"\"}}",
				row(1, "1", 100, "6001"), row(2, "2", 100, "2001")).contains("财年编码不存在"));
		// An effective entry with only applytype is refused for its empty group name and year
		// scope.
		assertTrue(importRule("LX4", "{\"\"applytype\"\":\"\"1\"\"}", row(1, "1", 100, "6001"), row(2, "2", 100, "2001"))
				.contains("分组名称，财年范围不能为空"));
	}
}
