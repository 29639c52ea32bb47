/*
 * Checks the extension data model built-ins by running script snippets through the shell on model
 * BM01. loadModel loads the data and defines the engine and three contexts. The contexts are e01
 * and e01feb, plus eq, which is defined after the equity spec. execute passes a snippet and a
 * context name to $engine.execute and returns all printed text. Tests insert their own lenders
 * (Bank R, Bank S) or use their own relation, so their row counts do not depend on each other.
 */
package kd.fi.bcm.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * The extension data model built-ins of rule scripts (job A7: XDM sets and sum sets, xRuns, xSyn,
 * batch inserts, copies, equity work-paper models), run from scripts on the model BM01 as
 * examples/builtins-rates.txt does. Each test works on rows of its own lender or relation.
 */
class ScriptBuiltinXdmTest {

	private static final String EX = "../examples/";
	private static final String R = EX + "builtins-rates/";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EX + "builtins/model.sql", "sql " + EX + "builtins/data.sql", "sql " + R + "rates.sql",
				"js " + R + "outline.js outline", "js " + R + "engine.js engine", "js " + R + "context.js e01",
				"js " + R + "spec-e01feb.js spec", "js " + R + "context.js e01feb",
				"js " + R + "spec-equity.js spec", "js " + R + "context.js eq");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static String execute(String context, String script) throws UnsupportedEncodingException {
		return run("call $engine.execute \"" + script + "\" $" + context);
	}

	@Test
	void xdmSetsHandOverTheRowsAndTheSumsByTheOtherFields() throws Exception {
		// The sum set groups by the remaining field: Bank A totals 400 and Bank B 200.
		assertTrue(execute("e01", "String(XDM.LOAN.getColSumSet('AMOUNT'))").contains("= LOAN[LENDER, AMOUNT] {Bank A,400; Bank B,200}"));
		// Bank A has two rows summing 400; the row at index 1 holds 300, so the other holds 100.
		String out = execute("e01", "var s = getXDMSet(XDM.LOAN.XDMScope(XDM.LOAN.LENDER.in('Bank A')), 'AMOUNT'); s.size() + ' ' + s.getColSum('AMOUNT') + ' ' + s.getValue(1, 'AMOUNT')");
		assertTrue(out.contains("= 2 400 300"), out);
		assertTrue(execute("e01", "XDM.LOAN.getColSumSet('LENDER')").contains("LENDER不是数值字段，不能求和。"));
		assertTrue(execute("e01", "getXDMSet('NOPE')").contains("NOPE不是有效的拓展数据模型编码。"));
	}

	@Test
	void xRunsCalculatesTheFieldsOfTheRowsInTheScope() throws Exception {
		// A flat list of four values fills two rows of two fields.
		execute("e01", "XDM.LOAN.batchInsertRows(2, 'LENDER,AMOUNT', ['Bank R', 40, 'Bank R', 60])");
		// The formulas run in order on each row: 40 gives INTEREST 4, then AMOUNT 44; 60 gives 6
		// and 66.
		execute("e01", "xRuns(XDM.LOAN, XDM.LOAN.XDMScope(XDM.LOAN.LENDER.in('Bank R')), 'INTEREST=AMOUNT*0.1', 'AMOUNT=AMOUNT+INTEREST')");
		assertTrue(execute("e01", "String(getXDMSet(XDM.LOAN.XDMScope(XDM.LOAN.LENDER.in('Bank R'))))").contains("{Bank R,44,4; Bank R,66,6}"));
		// rows out of the scope keep their values
		assertTrue(execute("e01", "XDM.LOAN.getColSum('AMOUNT', XDM.LOAN.XDMScope(XDM.LOAN.LENDER.in('Bank B')))").contains("= 200"));
		assertTrue(execute("e01", "xRuns(XDM.LOAN, 'RATE=AMOUNT*2')").contains("RATE字段不属于LOAN拓展数据模型"));
		assertTrue(execute("e01", "xRuns(XDM.LOAN, 'AMOUNT')").contains("不是“字段=表达式”的形式"));
	}

	@Test
	void xSynWritesTheSumsOfTheContextsRowsIntoTheCube() throws Exception {
		// Bank B sums to 200, and 200/2 = 100 is written to A400 of the context org E01.
		String out = execute("e01", "xSyn(XDM.LOAN, XDM.LOAN.XDMScope(XDM.LOAN.LENDER.in('Bank B')), 'A@A400=AMOUNT/2'); v('A@A400')");
		assertTrue(out.contains("= 100"), out);
		assertTrue(run("cube BM01").contains("Account:A400,ChangeType:EndingBalance,Currency:CNY,Entity:E01"));
	}

	@Test
	void batchInsertRowsWritesEveryRowOrRefusesAWrongCount() throws Exception {
		// Nested arrays, one per row, are accepted as well as the flat form.
		execute("e01", "XDM.LOAN.batchInsertRows(2, 'LENDER,AMOUNT', [['Bank S', 1], ['Bank S', 2]])");
		assertEquals(2, QueryServiceHelper.query("bcm_extenddata", "id", new QFilter("text1", "=", "Bank S")
				.and("entity", "=", "E01").and("period", "=", "M_M01").toArray()).size());
		// Two values for two fields make one row, which conflicts with the declared count of 3.
		assertTrue(execute("e01", "XDM.LOAN.batchInsertRows(3, 'LENDER,AMOUNT', ['Bank S', 5])").contains("batchInsertRows的行数3与值的行数1不一致。"));
	}

	@Test
	void copyReplacesTheTargetRowsWithTheSourceCombinations() throws Exception {
		// Run twice, yet only one Bank B row exists afterwards in M_M02, so the copy replaces the
		// target rows instead of adding to them.
		execute("e01feb", "XDM.LOAN.copy('ATC', 'P@M_M01')");
		execute("e01feb", "XDM.LOAN.copy('ATC', 'P@M_M01')");
		assertEquals(1, QueryServiceHelper.query("bcm_extenddata", "id", new QFilter("text1", "=", "Bank B")
				.and("period", "=", "M_M02").and("audittrail", "=", "ATC").toArray()).size());
		// E02's rows are not copied into E01
		assertEquals(0, QueryServiceHelper.query("bcm_extenddata", "id", new QFilter("number1", "=", 500)
				.and("period", "=", "M_M02").toArray()).size());
		assertTrue(execute("e01feb", "XDM.LOAN.copy('ATC', 'A@A101')").contains("copy函数的维度组合A@A101无效"));
		assertTrue(execute("e01feb", "XDM.LOAN.copy('ATC', 'P@M_M09')").contains("维度Period的成员M_M09不存在。"));
	}

	@Test
	void equityModelsKeepTheValuesOfARelation() throws Exception {
		// Saving twice does not duplicate rows, and a value set after the last save (5100) is
		// already what getColValue returns.
		String out = execute("eq", "var m = XDM.EQM; m.setColValue(5000, 'NETASSET', 'G01', 'E01', '2'); m.insertRow('G01', 'E01', '2', 'NOTE', ['kept']); m.save(); m.save(); "
				+ "m.setColValue(5100, 'NETASSET', 'G01', 'E01', '2'); m.getColValue(['NETASSET', 'G01', 'E01', '2']) + ' ' + m.getColValue(['NOTE', 'G01', 'E01', '2', 'E@G01'])");
		assertTrue(out.contains("= 5100 kept"), out);
		// Two rows remain under the relation's key after both saves.
		assertEquals(2, QueryServiceHelper.query("bcm_invextdata", "id", new QFilter("relakey", "=", "G01|G01|E01|2|0").toArray()).size());
		// a dynamic relation is another one
		assertTrue(execute("eq", "XDM.EQM.getColValue(['NETASSET', 'G01', 'E01', '2', true])").contains("= null"));
		// delRows removes every row under that key.
		execute("eq", "XDM.EQM.delRows('G01', 'E01', '2')");
		assertEquals(0, QueryServiceHelper.query("bcm_invextdata", "id", new QFilter("relakey", "=", "G01|G01|E01|2|0").toArray()).size());
		// The plain e01 context is refused here; the equity built-ins need the eq context.
		assertTrue(execute("e01", "XDM.EQM.delRows('G01', 'E01', '2')").contains("只能定义在执行类型是'仅权益底稿'的业务规则中"));
		// AMOUNT belongs to LOAN, not EQM.
		assertTrue(execute("eq", "XDM.EQM.setColValue(1, 'AMOUNT', 'G01', 'E01', '2')").contains("AMOUNT字段不属于EQM拓展数据模型"));
	}
}
