/*
 * Checks how typed input is resolved to dimension members and amounts on the example model, which
 * is loaded once from SQL before all tests. Each test builds a reader over one context of model,
 * scenario, year and period ids. The shell test runs the example scripts and searches their JSON
 * output; the other tests call the reader directly. Members are found by number, name,
 * "name|number" or id. Orgs also carry a currency, a parent and a name that depends on the period.
 * Amounts come out with two decimals, and conversion works through the rate in either direction.
 */
package kd.fi.bcm.business.adjust.inputReader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * Typed input resolved to members and amounts (job C5) as the shell runs it on the example's model
 * MA, and the rules of the handlers.
 */
class AdjustInputMemberReaderTest {

	private static final String EXAMPLES = "../examples/";

	@BeforeAll
	static void loadModel() throws Exception {
		// Every test reads this model, so it has to be loaded before any reader is built.
		run("sql " + EXAMPLES + "adjustments/model.sql");
	}

	/**
	 * All lines of one call run in one new shell, so a variable set by an earlier line, such as
	 * $reader, is seen by the later lines of that call only.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static AdjustInputMemberReader reader() {
		// The four ids are the model, scenario, year and period of the context, in the column
		// order of the adjustment inserts elsewhere; the handler test changes only the last one.
		return new AdjustInputMemberReader(new AdjustOperationContext(30L, 31902L, 32002L, 32102L));
	}

	@Test
	void inputResolvesAsTheExampleShows() throws Exception {
		String out = run("js " + EXAMPLES + "adjustments/reader.js reader", "call $reader.resolveDimMemInputValue Account \"营业收入\"",
				"js " + EXAMPLES + "adjustments/convertmoney.js convertmoney", "call $reader.resolveConvertInputMoney $convertmoney");
		assertTrue(out.contains("\"number\":\"6001\""), out);
		assertTrue(out.contains("\"credit\":710.00"), out);
		assertTrue(out.contains("\"rate\":7.1000000000"), out);
		// The conversion output includes this message while the rate and the credit still print,
		// so one row's error does not stop the call.
		assertTrue(out.contains("\"errorMsg\":\"币别不存在。\""), out);
	}

	@Test
	void membersResolveByNumberNameBothOrIdAndShowAsTheModelSays() {
		AdjustInputMemberReader reader = reader();
		DimMemberNode cash = reader.resolveSingleDimMemInputValue("Account", "1001");
		assertEquals("货币资金", cash.getName());
		assertEquals("1001", cash.toString());
		assertEquals("1", cash.getProperty("drcrdirect"));
		// A "name|number" input resolves only when both parts fit the same member; the next line
		// pairs a different name with 1001 and finds nothing.
		assertEquals("1001", reader.resolveSingleDimMemInputValue("Account", "货币资金|1001").getNumber());
		assertTrue(reader.resolveDimMemInputValue("Account", "应付账款|1001").isEmpty());
		// A number given as a long is taken as the member id.
		assertEquals("ADJ", reader.resolveSingleDimMemInputValue("Process", 31304L).getNumber());
		// An unknown number gives null from the single lookup, and an unknown dimension gives an
		// empty set from the set lookup.
		assertNull(reader.resolveSingleDimMemInputValue("Process", "PX"));
		assertTrue(reader.resolveDimMemInputValue("NoSuchDimension", "x").isEmpty());
	}

	@Test
	void anOrgCarriesItsCurrencyItsParentsAndItsNameOfThePeriod() {
		// The name-change row is dated before the context's year, so within the context the new
		// name alone finds the org.
		DB.execute(null, "insert into t_bcm_entitymembertree_namechangerds (fentryid, fid, fseq, fnamerds, fnameeffdate)"
				+ " values (39001, 31104, 1, '纽约有限公司', timestamp '2022-01-01 00:00:00')");
		DimMemberNode e02 = reader().resolveSingleDimMemInputValue("Entity", "纽约有限公司");
		assertEquals("E02", e02.getNumber());
		// The shown text pairs the name of the period with the number.
		assertEquals("纽约有限公司|E02", e02.toString());
		assertEquals("USD", e02.getProperty("Currency"));
		assertEquals("CNY", e02.getProperty("cvtcurrency"));
		assertEquals("G01", e02.getProperty("parentnumber"));
		// a parent redirects to its first detail member
		assertEquals("E01", reader().resolveSingleDimMemInputValue("Entity", "G01").getRedirectMemberNode(30L, "Entity").getNumber());
	}

	@Test
	void handlersOfPeriodDependentDataAreKeptPerPeriod() {
		InputHandlerProxy proxy = InputHandlerProxy.getInstance();
		AdjustOperationContext january = new AdjustOperationContext(30L, 31902L, 32002L, 32102L);
		AdjustOperationContext february = new AdjustOperationContext(30L, 31902L, 32002L, 32103L);
		// Account handlers are shared across periods, while entity handlers, whose names can
		// change by period, are kept per period; the money handler is reused within one context.
		assertSame(proxy.invokeHandler(january, "Account"), proxy.invokeHandler(february, "Account"));
		assertNotSame(proxy.invokeHandler(january, "Entity"), proxy.invokeHandler(february, "Entity"));
		assertSame(proxy.invokeHandler(january, "ConvertMoney"), proxy.invokeHandler(january, "ConvertMoney"));
	}

	@Test
	void amountsStandOnTheirSideAndConvertAtThePeriodsRate() {
		AdjustInputMemberReader reader = reader();
		CurrencyMoneyNode revenue = new CurrencyMoneyNode();
		revenue.setAccNum("6001");
		revenue.setCredit(new BigDecimal("12.345"));
		reader.resolveInputMoney(revenue);
		// The credit of 12.345 comes out as 12.35 in both the total and the credit, and the debit
		// side stays empty.
		assertEquals(new BigDecimal("12.35"), revenue.getSummoney());
		assertEquals(new BigDecimal("12.35"), revenue.getCredit());
		assertNull(revenue.getRealDebit());

		// the converted amount was changed: the amount before conversion is worked back from it
		ConvertMoneyNode row = new ConvertMoneyNode();
		row.setAccNum("1001");
		row.getDimComb().put("Entity", 31104L);
		row.getCvtBeforMoneyNode().setCurrencyNumber("USD");
		row.setCurrencyNumber("CNY");
		row.setIschanged(true);
		row.setSummoney(new BigDecimal("355"));
		row.setRate(new BigDecimal("7.1"));
		reader.resolveConvertInputMoney(row);
		// The converted total of 355 was changed and the rate is 7.1, so the amount before
		// conversion is worked back as 355 / 7.1 = 50.00, and the converted 355.00 lands on the
		// debit side.
		assertEquals(new BigDecimal("50.00"), row.getCvtBeforMoneyNode().getSummoney());
		assertEquals(new BigDecimal("355.00"), row.getDebit());

		// no rate plan: the amount is cleared and the message kept
		ConvertMoneyNode other = new ConvertMoneyNode();
		other.setAccNum("1001");
		other.getDimComb().put("Entity", 31101L);
		other.getCvtBeforMoneyNode().setCurrencyNumber("USD");
		other.getCvtBeforMoneyNode().setSummoney(new BigDecimal("10"));
		other.getCvtBeforMoneyNode().setIschanged(true);
		other.setCurrencyNumber("CNY");
		reader.resolveConvertInputMoney(other);
		// Only the amount before conversion was set; without a rate plan for this org the
		// converted total stays null and the message names the dimension.
		assertNull(other.getSummoney());
		assertEquals("组织Entity未设置汇率方案。", other.getErrorMsg());
		// Empty input resolves to no member at all.
		Set<DimMemberNode> none = reader.resolveDimMemInputValue("Account", "");
		assertTrue(none.isEmpty());
	}
}
