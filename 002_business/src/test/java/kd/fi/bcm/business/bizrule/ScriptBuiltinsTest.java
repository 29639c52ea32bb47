package kd.fi.bcm.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.SortedMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.olap.engine.Cube;
import kd.bos.shell.Shell;

/**
 * The rule script built-ins whose work is done in this module (jobs A3 clear, A5 ownership, A7
 * extension data model rows), run from scripts on the example's model BM01 as examples/builtins.txt
 * does, in the contexts of E01 and E02 (FY2021 M_M01).
 */
class ScriptBuiltinsTest {

	/**
	 * Each run gets a new Shell, yet execute names $engine, $e01 and $e02, so the variables the js
	 * lines set outlive the Shell that set them.
	 */
	private static final String EXAMPLES = "../examples/";
	/**
	 * CTX fixes every dimension but Entity and Account, so each set in loadModel names one full
	 * cell and hasCell can tell cells apart by those two alone.
	 */
	private static final String CTX = "Year:FY2021,Period:M_M01,Scenario:Actual,Currency:CNY,Process:IRpt,InternalCompany:ICNone,Extends:Extends";

	@BeforeAll
	static void loadModel() throws Exception {
		// The lines run in this order: tables and data before the cube sets, outline and engine
		// before the contexts, and e02.js before the e02 context.
		run("sql " + EXAMPLES + "builtins/model.sql", "sql " + EXAMPLES + "builtins/data.sql",
				"cube BM01 set Entity:E01,Account:A101," + CTX + "=1000",
				"cube BM01 set Entity:E01,Account:A102," + CTX + "=200",
				"cube BM01 set Entity:E02,Account:A101," + CTX + "=800",
				"cube BM01 set Entity:E02,Account:A102," + CTX + "=80",
				"js " + EXAMPLES + "builtins/outline.js outline", "js " + EXAMPLES + "builtins/engine.js engine",
				"js " + EXAMPLES + "builtins/context.js e01", "js " + EXAMPLES + "builtins/e02.js orgNum",
				"js " + EXAMPLES + "builtins/context.js e02");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush and UTF-8 on both ends keep the Chinese error texts intact for the contains
		// checks.
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** The script's value (or error) in the context of the org (e01 or e02). */
	private static String execute(String context, String script) throws UnsupportedEncodingException {
		// The script is wrapped in double quotes, so scripts passed here quote their strings with
		// single quotes.
		return run("call $engine.execute \"" + script + "\" $" + context);
	}

	private static boolean hasCell(String entity, String account) {
		// Any other members are ignored: one E01/A102 cell of any context counts.
		for (Map.Entry<SortedMap<String, String>, Map<String, Object>> c : Cube.of("BM01").cells()) {
			if (entity.equals(c.getKey().get("Entity")) && account.equals(c.getKey().get("Account"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	void clearDeletesTheCellsOfTheContextInTheScope() throws Exception {
		// The cube is loaded once for the class, so cells cleared here stay gone for the tests
		// that follow.
		execute("e01", "clear(scope('Account[A102]'))");
		assertFalse(hasCell("E01", "A102"));
		// other accounts of the org and the same account of another org stay
		assertTrue(hasCell("E01", "A101"));
		assertTrue(hasCell("E02", "A102"));
		// without a scope the whole context of the org goes
		execute("e02", "clear(null)");
		assertFalse(hasCell("E02", "A101"));
		assertFalse(hasCell("E02", "A102"));
		assertTrue(hasCell("E01", "A101"));
	}

	@Test
	void clearSaveAndVRefuseAMemberOrADimensionThatDoesNotExist() throws Exception {
		assertTrue(execute("e01", "clear(scope('Account[A999]'))").contains("A999不存在"));
		assertTrue(execute("e01", "save('A@S999', 5)").contains("has no member S999"));
		// The refused save must leave no cell behind.
		assertFalse(hasCell("E01", "S999"));
		assertTrue(execute("e01", "v('Q@S100')").contains("has no dimension Q"));
	}

	@Test
	void ownershipListsTheHoldersOfAnOrg() throws Exception {
		String out = execute("e01", "var o = getOwnership('E01'); o.size() + ' ' + o.get(0).get('shareholder') + ' ' + o.get(0).get('confirmscale')");
		// The value follows "= " in the output; matching that prefix keeps the echoed script from
		// matching.
		assertTrue(out.contains("= 1 G01 100"), out);
		// an org the model does not hold
		assertTrue(execute("e01", "getOwnership('E09')").contains("E09"));
	}

	@Test
	void setOwnershipUpdatesOrAddsAHoldingOfTheContextOrgAndDelOwnershipDeletesIt() throws Exception {
		// After E01 is added and G01 deleted, E01 is the only holder of E02.
		String out = execute("e02", "setOwnership(35, 65, 'E01'); delOwnership('G01'); var o = getOwnership('E02'); o.size() + ' ' + o.get(0).get('shareholder') + ' ' + o.get(0).get('confirmscale') + ' ' + o.get(0).get('minconfirmscale')");
		assertTrue(out.contains("= 1 E01 35 65"), out);
		// G01 holds E02 again: a new direct holding of the merge node above E02
		out = execute("e02", "setOwnership(60, 40, 'G01'); var o = getOwnership('E02'); o.size() + ' ' + o.get(1).get('merge') + ' ' + o.get(1).get('relatype')");
		assertTrue(out.contains("= 2 G01 2"), out);
	}

	@Test
	void extensionModelReadsTheRowsOfTheContextOnly() throws Exception {
		String out = execute("e02", "XDM.LOAN.getColValue(['LENDER']).join(',') + ' ' + XDM.LOAN.getColSum('AMOUNT')");
		assertTrue(out.contains("= Bank A 500"), out);
	}

	@Test
	void extensionModelInsertsSetsAndDeletesRows() throws Exception {
		// Bank E's 3 is set to 1 and Banks A and B are deleted, leaving Bank D's 7 plus 1 = 8.
		String out = execute("e01", "var m = XDM.LOAN; m.insertRow('LENDER,AMOUNT', [['Bank D', 7], ['Bank E', 3]]); m.save(); "
				+ "m.setColValue(1, 'AMOUNT', m.LENDER.in('Bank E')); m.delRows(m.LENDER.in('Bank A', 'Bank B')); "
				+ "m.getColValue(['LENDER']).join(',') + ' ' + m.getColSum('AMOUNT')");
		assertTrue(out.contains("= Bank D,Bank E 8"), out);
		// rows of another org are untouched
		assertTrue(execute("e02", "XDM.LOAN.getColSum('AMOUNT')").contains("= 500"));
	}

	@Test
	void insertRowRefusesARowWithTooFewValues() throws Exception {
		assertTrue(execute("e01", "XDM.LOAN.insertRow('LENDER,AMOUNT', ['Bank F'])").contains("不一致"));
	}
}
