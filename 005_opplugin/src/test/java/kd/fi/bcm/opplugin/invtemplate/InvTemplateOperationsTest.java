/*
 * Runs the operations of investment elimination templates and of work-paper template entries
 * through the command shell, over the example's investment scripts loaded once for the class. Each
 * check sends command lines through run, which gives them to a fresh Shell and returns all it
 * printed. The checks match message text in that output and, in one case, the stored row. Every
 * check shares one database, so the example rows T01, 61401 and 61403 must be present, and each
 * new template uses its own number so that saves do not collide.
 */
package kd.fi.bcm.opplugin.invtemplate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The checks of investment elimination templates (job G3) and of work-paper template entries (job
 * G4) as their operations run them on the example's model INV.
 */
class InvTemplateOperationsTest {

	/**
	 * Resolved against the JVM's working directory, so the examples folder must sit beside the
	 * folder the tests run from.
	 */
	private static final String EXAMPLES = "../examples/";
	/**
	 * One complete entry row, with account and the six fields the dimension check names. It starts
	 * with a space so it can be appended to a save command, and it is moved to row 2 with
	 * replace("[1]", "[2]").
	 */
	private static final String ROW = " invelimtplentry[1].account=7002 invelimtplentry[1].changetype=7202"
			+ " invelimtplentry[1].audittrail=7102 invelimtplentry[1].datasource=7302 invelimtplentry[1].multigaap=7402"
			+ " invelimtplentry[1].commycompany=6852 invelimtplentry[1].userdefine1=7503";

	@BeforeAll
	static void loadModel() throws Exception {
		// Both scripts go through one shell, model.sql before invest.sql.
		run("sql " + EXAMPLES + "investment/model.sql", "sql " + EXAMPLES + "investment/invest.sql");
	}

	/**
	 * A new Shell per call keeps no shell state between calls. The stream flushes on each print
	 * and is read back as UTF-8, so the Chinese messages can be matched.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static String save(String billno, String more) throws UnsupportedEncodingException {
		// The extra text must start with a space; an empty string saves a template with no entry
		// rows.
		return run("op bcm_invelimtemplate save new billno=" + billno + " name=模板 model=60 scenario=6602" + more);
	}

	@Test
	void aCompleteTemplateIsSaved() throws Exception {
		String out = save("T20", ROW);
		assertTrue(out.contains("result: success=true"), out);
		assertTrue(QueryServiceHelper.exists("bcm_invelimtemplate", new QFilter("billno", "=", "T20").toArray()));
	}

	@Test
	void templateNumbersAreUniqueInTheModelAndWellFormed() throws Exception {
		String out = save("T01", ROW);
		// T01 already exists in the example data, and the row is complete, so only the uniqueness
		// message may appear.
		assertTrue(out.contains("\"单据编号\"已存在，请修改。"), out);
		assertFalse(out.contains("请填写"), out);
		// A number that starts with a hyphen is rejected with the format message.
		assertTrue(save("-T21", ROW).contains("编码不可包含半角数字"));
		assertTrue(save("T22", "").contains("请至少填写一行投资抵销分录。"));
	}

	@Test
	void everyDimensionOfTheModelMustBeFilledPerRow() throws Exception {
		// Row 1 carries only the account and row 2 is complete, so every missing field is reported
		// for row 1 and nothing for row 2.
		String out = save("T23", " invelimtplentry[1].account=7002" + ROW.replace("[1]", "[2]"));
		for (String field : new String[]{"变动类型", "审计线索", "数据分类", "准则", "我方组织", "Product"}) {
			assertTrue(out.contains("请填写“投资抵销分录”第1行“" + field + "”字段"), field + out);
		}
		assertFalse(out.contains("第2行"), out);
	}

	@Test
	void anAdjustmentTemplatePostsToTheInvestorOnly() throws Exception {
		String out = save("T24", " adjustment=true" + ROW + " invelimtplentry[1].entitycomb=2");
		assertTrue(out.contains("调整类模板，第1行“组织”字段只能选择投资单位"), out);
	}

	@Test
	void aTemplateThatARelationLinksIsNotDeleted() throws Exception {
		// Record 61401 is linked by a relation and is refused; deleting 61403 removes it from the
		// shared database for the rest of the run.
		assertTrue(run("op bcm_invelimtemplate delete 61401").contains("模板已关联，不能删除。"));
		String out = run("op bcm_invelimtemplate delete 61403");
		assertTrue(out.contains("result: success=true"), out);
	}

	@Test
	void sheetTemplateEntriesNeedTheirDimensionsButNoNumber() throws Exception {
		// Entries are saved by name alone; an entry row with only the account is still reported
		// for its missing fields.
		String out = run("op bcm_invsheetttplentrys save new name=权益分录 model=60 invelimtplentry[1].account=7002");
		assertTrue(out.contains("请填写“投资抵销分录”第1行“变动类型”字段"), out);
		assertTrue(run("op bcm_invsheetttplentrys save new name=权益分录 model=60" + ROW).contains("result: success=true"));
		// The entry number goes through the same format check as template numbers.
		assertTrue(run("op bcm_invsheetttplentrys save new number=.E model=60" + ROW).contains("编码不可包含半角数字"));
	}
}
