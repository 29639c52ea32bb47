/*
 * Runs report formulas and template-version lookups against the example model, which loadModel
 * loads once through the shell before any case. The first case runs the formula script in a fresh
 * shell and reads its printed lines. The other cases call the calculators directly: ctx builds the
 * CalContext that the Pn and GetDimAttr helpers share, and numberValue gives a NUMBERVALUE formula
 * a map of cell values. Each helper parses one formula text, calculates it as a one-item list and
 * returns the result, so a case can assert either the value or the exception message the
 * calculator set.
 */
package kd.fi.bcm.business.formula.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.shell.Shell;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.excelformula.NUMBERVALUECalculate;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.GetDimAttrFormula;
import kd.fi.bcm.business.formula.model.PnFormula;
import kd.fi.bcm.business.util.TemplateUtils;

/**
 * The formula jobs (K4: Pn, GetDimAttr, NUMBERVALUE) and template versions (K3) on the example's
 * model RP, as the shell runs them, and the rules they rest on.
 */
class ReportFormulaTest {

	/**
	 * The path is resolved against the working directory, so the examples folder must sit next to
	 * the folder the cases run from.
	 */
	private static final String EXAMPLES = "../examples/";

	@BeforeAll
	static void loadModel() throws Exception {
		// run builds a new Shell on each call, so the model loaded here must still be visible to
		// the shells that later cases create.
		run("sql " + EXAMPLES + "reports/model.sql");
	}

	/**
	 * Runs the lines in order on one new Shell and returns everything it printed. Encoding and
	 * decoding both as UTF-8 keeps the Chinese output comparable with the expected strings.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** RP in FY2024 month 3 with a row "R" of FY2023 month 11. */
	private static CalContext ctx() {
		// The row map is stored under the property R, which is how an argument such as R@SY
		// reaches the SY entry of that map.
		CalContext ctx = new CalContext("RP", 70001L, 75003L, 76004L, 0L);
		Map<String, Object> row = new HashMap<>();
		row.put("SY", "FY2023");
		row.put("SP", "M_M11");
		ctx.setProperty("R", row);
		return ctx;
	}

	private static Object pn(String text) {
		// The calculator takes a list and returns its results in the same order, so get(0) is the
		// one parsed formula; its value is a Long month count.
		return new PnCalculate().calculate(ctx(), Collections.singletonList(PnFormula.parse(text))).get(0).getValue();
	}

	private static GetDimAttrFormula attr(String text) {
		return new GetDimAttrCalculate().calculate(ctx(), Collections.singletonList(GetDimAttrFormula.parse(text))).get(0);
	}

	private static Formula numberValue(String text, Map<String, Object> cells) {
		// The calculator writes its result into f rather than returning a list, so f itself is
		// handed back. cells may be null when no argument refers to a cell.
		Formula f = new Formula("NUMBERVALUE", Formula.parseParams(text));
		new NUMBERVALUECalculate().calculate(Collections.singletonList(f), cells);
		return f;
	}

	@Test
	void exampleFormulasRunInTheShell() throws Exception {
		String out = run("js " + EXAMPLES + "reports/formulas.js");
		assertTrue(out.contains("Pn(R@SY,R@SP,currentYear,currentPeriod) = 4"), out);
		assertTrue(out.contains("GetDimAttr(\"A.2001\",\"AccDirect\") = 贷方"), out);
		assertTrue(out.contains("NUMBERVALUE(B2) = 1234.5"), out);
	}

	@Test
	void pnCountsMonthsBetweenYearPeriods() {
		// Pn gives end minus start in months, and the -4 places the current period four months
		// after the row's FY2023 M_M11. The first assert puts startPeriod two months before
		// currentPeriod.
		assertEquals(2L, pn("Pn(startYear,startPeriod,currentYear,currentPeriod)"));
		assertEquals(-4L, pn("Pn(currentYear,currentPeriod,R@SY,R@SP)"));
		assertEquals(0L, pn("Pn(nextYear,currentPeriod,currentYear,currentPeriod)"));
	}

	@Test
	void getDimAttrReadsOrgAccountAndDefinedAttributes() {
		assertEquals("CNY", attr("GetDimAttr('E.E01','EC_Code')").getValue());
		assertEquals("美元", attr("GetDimAttr('E.E02','EC_Name')").getValue());
		assertEquals("资产", attr("GetDimAttr('A.1001','AccType')").getValue());
		assertEquals("平均汇率", attr("GetDimAttr('A.2001','AccExRate')").getValue());
		assertEquals("北区", attr("GetDimAttr('E.E02','North')").getValue());
		// With only the dimension number E and no member, the member comes from the formula's
		// dimension-to-member map, here E02, whose currency code is USD.
		GetDimAttrFormula own = GetDimAttrFormula.parse("GetDimAttr('E','EC_Code')");
		own.setDim2MemMap(Collections.singletonMap("Entity", "E02"));
		new GetDimAttrCalculate().calculate(ctx(), Collections.singletonList(own));
		assertEquals("USD", own.getValue());
	}

	@Test
	void getDimAttrRefusesUnknownDimensionAndMember() {
		GetDimAttrFormula dim = attr("GetDimAttr('X.E01','EC_Code')");
		assertNull(dim.getValue());
		// An unknown dimension leaves the value null and names the whole argument, while an
		// unknown member names only the dimension E.
		assertEquals("X.E01维度不存在。", dim.getExceptionMsg());
		assertEquals("E成员不存在。", attr("GetDimAttr('E.E09','EC_Code')").getExceptionMsg());
	}

	@Test
	void numberValueTurnsTextsIntoNumbers() {
		Map<String, Object> cells = new HashMap<>();
		cells.put("B2", " 1 234.5 ");
		cells.put("B3", "7%");
		// compareTo ignores scale, so 1234.5 and 1234.50 both pass. Spaces inside and around the
		// text are dropped, 7% becomes 0.07, and each further % divides by 100 again: 12.5%% gives
		// 12.5 / 100 / 100 = 0.00125.
		assertEquals(0, new BigDecimal("1234.5").compareTo((BigDecimal) numberValue("NUMBERVALUE(B2)", cells).getValue()));
		assertEquals(0, new BigDecimal("0.07").compareTo((BigDecimal) numberValue("NUMBERVALUE(B3)", cells).getValue()));
		assertEquals(0, new BigDecimal("0.00125").compareTo((BigDecimal) numberValue("NUMBERVALUE('12.5%%')", cells).getValue()));
		// A range argument yields zero, and assertEquals uses equals here, so the value must be
		// exactly BigDecimal.ZERO with scale 0.
		assertEquals(BigDecimal.ZERO, numberValue("NUMBERVALUE(B2:B3)", cells).getValue());
	}

	@Test
	void numberValueRefusesBadTextsAndArguments() {
		// Text that cannot be converted is not reported through getExceptionMsg; the message
		// becomes the value itself, hence String.valueOf.
		assertTrue(String.valueOf(numberValue("NUMBERVALUE('12a')", null).getValue()).contains("无法转成数字"));
		assertEquals("参数不允许为空!", numberValue("NUMBERVALUE()", null).getExceptionMsg());
		assertEquals("参数不允许超过3个!", numberValue("NUMBERVALUE(1,2,3,4)", null).getExceptionMsg());
	}

	@Test
	void templateVersionsFollowYearAndPeriod() {
		// For period 76003, 77002 resolves to 77001 and 77003 to 77004; for period 76005, 77001
		// resolves to 77002. The first-version lookup of 77004 gives 77003, and the all-versions
		// call expands the two ids to all four; both sides are compared as sets, so order does not
		// matter.
		Map<Long, Long> before = TemplateUtils.getRightTplIdByVersioned(70001L, 75003L, 76003L, new HashSet<>(Arrays.asList(77002L, 77003L)));
		assertEquals(Long.valueOf(77001L), before.get(77002L));
		assertEquals(Long.valueOf(77004L), before.get(77003L));
		Map<Long, Long> after = TemplateUtils.getRightTplIdByVersioned(70001L, 75003L, 76005L, Collections.singleton(77001L));
		assertEquals(Long.valueOf(77002L), after.get(77001L));
		assertEquals(77003L, TemplateUtils.getTemplateFirstVersionId(77004L));
		List<Long> all = Arrays.asList(77001L, 77002L, 77003L, 77004L);
		assertEquals(new HashSet<>(all), new HashSet<>(TemplateUtils.getAllVersionTemplateIds(Arrays.asList(77001L, 77003L))));
	}
}
