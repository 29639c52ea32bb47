/*
 * Checks the rate and investment built-ins by running script snippets through the shell on model
 * BM01. loadModel loads the SQL data, seeds a ClosingRate cell of 6.52 and defines the outline,
 * the engine and four contexts. Each later context is defined right after the spec script that
 * precedes it. execute wraps a snippet in a call to $engine.execute for a named context. It
 * returns all the printed text, so checks use contains. The $engine and $context names made in
 * loadModel's shell are used from later shells, so these names outlive the shell that made them.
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
 * The rate and investment built-ins of rule scripts (job A5: getRate, setRate, esp, inv, getConAttr,
 * getInvestInfo, getOwnershipMap, the last periods, shareJournal), run from scripts on the model
 * BM01 as examples/builtins-rates.txt does.
 */
class ScriptBuiltinRatesTest {

	private static final String EX = "../examples/";
	private static final String R = EX + "builtins-rates/";

	@BeforeAll
	static void loadModel() throws Exception {
		// The seeded rate carries the source currency as the Process member USD and the target as
		// Currency CNY, under Entity Rate01; getRate('USD','CNY','ClosingRate','Rate01') reads
		// this cell.
		run("sql " + EX + "builtins/model.sql", "sql " + EX + "builtins/data.sql", "sql " + R + "rates.sql",
				"cube BM01 set Entity:Rate01,Account:ClosingRate,Year:FY2021,Period:M_M01,Scenario:Actual,Currency:CNY,"
						+ "Process:USD,InternalCompany:ICNone,ChangeType:EndingBalance,Extends:Extends=6.52",
				"js " + R + "outline.js outline", "js " + R + "engine.js engine", "js " + R + "context.js e01",
				"js " + R + "spec-e01feb.js spec", "js " + R + "context.js e01feb",
				"js " + R + "spec-g11radj.js spec", "js " + R + "context.js g11",
				"js " + R + "spec-e01adj.js spec", "js " + R + "context.js e01adj");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** The script's value (or error) in a context (e01, e01feb, g11, e01adj). */
	private static String execute(String context, String script) throws UnsupportedEncodingException {
		// The snippet goes inside double quotes without escaping, so every snippet here uses only
		// single quotes.
		return run("call $engine.execute \"" + script + "\" $" + context);
	}

	@Test
	void getRateReadsTheRateCellAndSetRateWritesTheRateTableAndTheCube() throws Exception {
		// A rate from a currency to itself comes back as 1, hence "6.52 1".
		assertTrue(execute("e01", "getRate('USD','CNY','ClosingRate','Rate01') + ' ' + getRate('CNY','CNY','ClosingRate','Rate01')")
				.contains("= 6.52 1"));
		execute("e01", "setRate('Rate01','USD','CNY','AverageRate', 6.4512)");
		// compareTo rather than equals, so a stored value with another scale, such as 6.451200,
		// still matches.
		assertEquals(0, new java.math.BigDecimal("6.4512").compareTo(QueryServiceHelper.queryOne("bcm_exchagerate", "average",
				new QFilter("entity.number", "=", "Rate01").and("source.number", "=", "USD").toArray()).getBigDecimal("average")));
		assertTrue(run("cube BM01").contains("Account:AverageRate,ChangeType:EndingBalance,Currency:CNY,Entity:Rate01,Extends:Extends"));
		// the cell written without an Extends member is the one a context naming Extends reads
		assertTrue(execute("e01", "getRate('USD','CNY','AverageRate','Rate01')").contains("= 6.4512"));
	}

	@Test
	void setRateRefusesANonRatePlanAnUnknownCurrencyAndAnUnknownRateType() throws Exception {
		// G01 is not a rate org, JPY is an unknown source currency and A101 is an account rather
		// than a rate type; each gets its own message.
		assertTrue(execute("e01", "setRate('G01','USD','CNY','AverageRate', 6.45)").contains("无效的汇率组织编码。"));
		assertTrue(execute("e01", "setRate('Rate01','JPY','CNY','AverageRate', 6.45)").contains("无效的原币编码。"));
		assertTrue(execute("e01", "setRate('Rate01','USD','CNY','A101', 6.45)").contains("无效的汇率类型。"));
	}

	@Test
	void espReadsTheStaticAndDynamicShareRatios() throws Exception {
		// The static FinPOwn ratio of G01 over E02 is 70; the dynamic end and movement ratios of
		// E01 over E02 are 25 and 5.
		assertTrue(execute("e01", "esp('2','FinPOwn','G01','E02') + ' ' + esp('C01','FinEndPOwn','E01','E02') + ' ' + esp('C01','FinMovPOwn','E01','E02')")
				.contains("= 70 25 5"));
		// no relation of that type: 0; an unknown ratio type fails in the calculation service
		assertTrue(execute("e01", "esp('3','FinPOwn','G01','E02')").contains("= 0"));
		assertTrue(execute("e01", "esp('2','Other','G01','E02')").contains("esp公式的持股比例类型Other无效。"));
	}

	@Test
	void invSumsTheInvestmentChangesOfThePeriodTheYearOrAll() throws Exception {
		// In January the period and year-to-date sums coincide at 100, while 'E' takes in 50 more,
		// giving 150.
		assertTrue(execute("e01", "inv('E@E02,A@A600,CT@CT01', 'P') + ' ' + inv('E@E02,A@A600,CT@CT01', 'Y') + ' ' + inv('E@E02,A@A600,CT@CT01', 'E')")
				.contains("= 100 100 150"));
		// In February the year sum grows to 130, so February adds 30 to January's 100.
		assertTrue(execute("e01feb", "inv('E@E02,A@A600,CT@CT01', 'Y')").contains("= 130"));
		// A101 and A999 fail with different messages, so both member checks are exercised.
		assertTrue(execute("e01", "inv('E@E02,A@A101,CT@CT01', 'P')").contains("无效的科目成员编码"));
		assertTrue(execute("e01", "inv('E@E02,A@A999,CT@CT01', 'P')").contains("无效的A999维度成员编码"));
	}

	@Test
	void getConAttrReadsTheMergeStructureOfAnOrgUnderItsParent() throws Exception {
		String out = execute("e01", "getConAttr('cm') + '|' + getConAttr('as') + '|' + getConAttr('ud1') + '|' + getConAttr('ds') + '|' + getConAttr('ct', 'E@G01_E03') + '|' + getConAttr('ds','E@Entity_G01') + '|' + getConAttr('as', 'E@G01_E02')");
		// Reading in order: cm FULL, as Y, ud1 Core, ds -1, ct of G01_E03 3, ds of Entity_G01 1,
		// as of G01_E02 N.
		assertTrue(out.contains("= FULL|Y|Core|-1|3|1|N"), out);
		// an org not under the parent named
		assertTrue(execute("e01", "getConAttr('cm', 'E@G11_E01')").contains("= null"));
	}

	@Test
	void getInvestInfoListsTheRelationsOfAShareCase() throws Exception {
		// Index 1 is the second of the two relations, held by G01 at 70.
		String out = execute("e01", "var r = getInvestInfo('SC01', 'E02'); r.size() + ' ' + r.get(1).get('shareholder') + ' ' + r.get(1).get('sharescale')");
		assertTrue(out.contains("= 2 G01 70"), out);
		assertTrue(execute("e01", "getInvestInfo('SC09')").contains("持股方案SC09不存在。"));
	}

	@Test
	void getOwnershipMapFindsTheShortestChainOfHoldings() throws Exception {
		// From E01 to E03 the chain passes through E02: two links, the second confirmed at 60.
		String out = execute("e01", "var c = getOwnershipMap('G01','E01','E03'); c.size() + ' ' + c.get(0).get('investee') + ' ' + c.get(1).get('confirmscale')");
		assertTrue(out.contains("= 2 E02 60"), out);
		// Starting at the holder itself yields one link; the reverse direction E02 to E01 yields
		// none.
		assertTrue(execute("e01", "getOwnershipMap('G01','G01','E02').size()").contains("= 1"));
		assertTrue(execute("e01", "getOwnershipMap('G01','E02','E01').size()").contains("= 0"));
		assertTrue(execute("e01", "getOwnershipMap('G01','G01','E99')").contains("getOwnershipMap函数指定了无效的终点被投资公司编码"));
	}

	@Test
	void lastPeriodsGoBackToTheYearEndOrThePeriodBefore() throws Exception {
		// In FY2021 M_M01, both the last year end and the period before are FY2020 M_M12.
		assertTrue(execute("e01", "getLastYearEnd() + ' | ' + getLastPeriod()").contains("= FY@FY2020,P@M_M12 | FY@FY2020,P@M_M12"));
		// In February the period before is FY2021 M_M01, while getEntityLastPeriod for E01 still
		// gives FY2020 M_M12.
		assertTrue(execute("e01feb", "getLastPeriod() + ' | ' + getEntityLastPeriod('E01')").contains("= FY@FY2021,P@M_M01 | FY@FY2020,P@M_M12"));
	}

	@Test
	void shareJournalCopiesTheAdjustmentsOfAMergeNodeOnce() throws Exception {
		// JSON.stringify wrapped in String turns the script object into text the shell prints
		// after "= ".
		String out = execute("g11", "String(JSON.stringify(shareJournal('G01')))");
		assertTrue(out.contains("{\"source\":\"G01\",\"target\":\"G11\",\"shared\":[\"J001-G11\"],\"skipped\":[]}"), out);
		// Two data rows land under the shared adjustment J001-G11 for merge node G11, and J001
		// itself records G11 in allshareorg.
		assertEquals(2, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter("adjust.number", "=", "J001-G11")
				.and("merge.number", "=", "G11").toArray()).size());
		assertEquals("G11", QueryServiceHelper.queryOne("bcm_rptadjust", "allshareorg",
				new QFilter("number", "=", "J001").toArray()).getString("allshareorg"));
		// shared once: the second time it is skipped (through the script library KJournal)
		assertTrue(execute("g11", "String(JSON.stringify(KJournal.share('G01')))").contains("\"shared\":[],\"skipped\":[\"J001\"]"));
		// ADJ of a leaf org goes to its parent
		assertTrue(execute("e01adj", "String(JSON.stringify(shareJournal('G11')))").contains("\"target\":\"G01\",\"shared\":[\"J101-G01\"]"));
		// E02 is refused as a source because it is not a merge node.
		assertTrue(execute("e01adj", "shareJournal('E02')").contains("指定分录来源组织必须是合并节点。"));
	}
}
