/*
 * Tests DataSetTurnFormulaUtil, which turns disclosure datasets into V_DM_V, VS_DM_V and VS_DM_EX
 * formula text, and the dimension lookups of FIDMDimService. Default members replace $cur, and
 * passed parameters take precedence over variable defaults. Rows inserted into the dataset tables
 * cover each refusal. The examples are loaded once and shared by all tests, so the ids inserted
 * here must not clash with theirs.
 */
package kd.fi.bcm.business.disclosure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.disclosure.calculate.DataSetCalculateHelper;
import kd.fi.bcm.business.disclosure.util.DataSetTurnFormulaUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;

/**
 * J2, the disclosure services: datasets of the example's model FA01 turned into formulas, and the
 * dimension service's local metadata; the rules the formulas rest on ($cur members, variables,
 * ranges, default members).
 */
class DataSetFormulaTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * Prefix that builds a new DataSetTurnFormulaUtil in the shell and calls the method named
	 * after the dot.
	 */
	private static final String CALL = "call kd.fi.bcm.business.disclosure.util.DataSetTurnFormulaUtil().";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "analysis/model.sql", "sql " + EXAMPLES + "analysis/disclosure.sql");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Reads the arguments as key-value pairs; an odd count throws ArrayIndexOutOfBoundsException
	 * on the last key.
	 */
	private static Map<String, String> defaults(String... kv) {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	void datasetsTurnIntoFormulasOfTheirModel() throws Exception {
		// Arguments: the dataset ids, empty parameters, the default members that replace $cur,
		// false, and the chapter whose variable defaults apply.
		String out = run(CALL + "getFormulaMapByDataSet [7000000501,7000000502,7000000503,7000000504,7000000505] {} "
				+ "{\"E\":\"E01\",\"FY\":\"FY2024\",\"P\":\"M_M01\"} false 7000000611");
		// $cur members, the audit trail missing from DS01 filled with its None member
		assertTrue(out.contains("7000000501:\"V_DM_V(\\\"FA01\\\",\\\"E.E01,FY.FY2024,P.M_M01,S.Actual,A.1001,C.CNY,BP.IRpt,AT.ATNone\\\",\\\"\\\",\\\"\\\")\""), out);
		// a year back; the dataset's own variable default (Budget) over the chapter's (Actual)
		assertTrue(out.contains("E.E01,FY.FY2023,P.M_M01,S.Budget,"), out);
		// the orgs below G01 (range 40)
		assertTrue(out.contains("E.{E02;E01},") || out.contains("E.{E01;E02},"), out);
		// A range of accounts is written as a braced list separated by semicolons; the E01/E02
		// check above accepts either order.
		assertTrue(out.contains("VS_DM_V(\\\"FA01\\\",\\\"E.E01,FY.FY2024,P.M_M01,S.Actual,A.{1001;6001},C.CNY,BP.IRpt,AT.ATNone\\\",\\\"A\\\",\\\"A\\\",\\\"A\\\",\\\"1\\\",\\\"10\\\")"), out);
		// an extension-model dataset keeps only the system dimensions of its combinations
		assertTrue(out.contains("VS_DM_EX(\\\"FA01\\\",\\\"INV\\\",\\\"E.E01,FY.FY2024,P.M_M01\\\",\\\"AMOUNT\\\",\\\"E\\\",\\\"E.$ALL\\\",\\\"0\\\",\\\"5\\\")"), out);
	}

	@Test
	void valuesPassedForVariablesWinOverTheirDefaults() {
		Map<String, Object> params = new HashMap<>();
		params.put("v_scen", "Actual");
		// The year shifts from the FY2024 default to FY2023, and the passed v_scen=Actual replaces
		// the Budget default the dataset would otherwise take.
		assertEquals("V_DM_V(\"FA01\",\"E.E02,FY.FY2023,P.M_M02,S.Actual,A.1001,C.CNY,BP.IRpt,AT.ATNone\",\"\",\"\")",
				new DataSetTurnFormulaUtil().getFormulaTextByDataSet(7000000502L, params,
						defaults("E", "E02", "FY", "FY2024", "P", "M_M02"), false, 7000000611L));
	}

	@Test
	void curMembersNeedADefaultAndShiftOnlyAlongYearsAndPeriods() {
		DataSetTurnFormulaUtil util = new DataSetTurnFormulaUtil();
		// Without an FY default, the $cur year cannot be filled, and the message names the
		// dimension.
		KDException noDefault = assertThrows(KDException.class, () -> util.getFormulaMapByDataSet(
				Collections.singletonList(7000000501L), null, defaults("E", "E01", "P", "M_M01"), false, 7000000611L));
		assertTrue(noDefault.getMessage().contains("FY"), noDefault.getMessage());
		// A dataset expression that shifts A.$cur by one is refused, because only year and period
		// members may shift.
		DB.execute(DBRoute.basedata, "insert into t_fidm_dataset (fid, fnumber, ftype, fdiscmodelid, fchapterid) values (7000009501, 'T1', '1', 7000000001, 7000000611)");
		DB.execute(DBRoute.basedata, "insert into t_fidm_dataset_single (fid, fdatasetid, fdatasrctype, fdatasrcid, fexpression, fdefvalue) values (7000009511, 7000009501, '1', 7000000001, 'E.$cur,A.$cur-1', '1')");
		KDBizException notAlong = assertThrows(KDBizException.class, () -> util.getFormulaMapByDataSet(
				Collections.singletonList(7000009501L), null, defaults("E", "E01", "A", "1001"), false, 7000000611L));
		assertTrue(notAlong.getMessage().contains("A"), notAlong.getMessage());
		// a month back: M_M02 gives M_M01; from M_M01 it leaves the model's months and is refused
		DB.execute(DBRoute.basedata, "insert into t_fidm_dataset (fid, fnumber, ftype, fdiscmodelid, fchapterid) values (7000009502, 'T2', '1', 7000000001, 7000000611)");
		DB.execute(DBRoute.basedata, "insert into t_fidm_dataset_single (fid, fdatasetid, fdatasrctype, fdatasrcid, fexpression, fdefvalue) values (7000009512, 7000009502, '1', 7000000001, 'E.$cur,FY.FY2024,P.$CUR-1,S.Actual,A.1001,C.CNY,BP.IRpt,AT.ATNone', '1')");
		// $CUR-1 on P steps from M_M02 to M_M01. From M_M01 there is no earlier month, so the call
		// throws.
		assertTrue(util.getFormulaMapByDataSet(Collections.singletonList(7000009502L), null,
				defaults("E", "E01", "P", "M_M02"), false, 7000000611L).get(7000009502L).contains(",P.M_M01,"));
		assertThrows(KDBizException.class, () -> util.getFormulaMapByDataSet(Collections.singletonList(7000009502L), null,
				defaults("E", "E01", "P", "M_M01"), false, 7000000611L));
	}

	@Test
	void aDatasetWithoutAFormulaLeavesTheOthersOfTheBatch() {
		// a multi-value dataset of an integration scheme has no formula
		DB.execute(DBRoute.basedata, "insert into t_fidm_dataset (fid, fnumber, ftype, fdiscmodelid, fchapterid) values (7000009503, 'T3', '2', 7000000001, 7000000611)");
		// A type 2 dataset with no default value yields no formula, yet the batch still returns
		// the formula of the other dataset instead of failing.
		DB.execute(DBRoute.basedata, "insert into t_fidm_dataset_single (fid, fdatasetid, fdatasrctype, fdatasrcid, fexpression) values (7000009513, 7000009503, '2', 7000000001, 'E.$cur')");
		Map<Long, String> formulas = new DataSetTurnFormulaUtil().getFormulaMapByDataSet(Arrays.asList(7000009503L, 7000000501L), null,
				defaults("E", "E01", "FY", "FY2024", "P", "M_M01"), false, 7000000611L);
		assertNull(formulas.get(7000009503L));
		assertTrue(formulas.get(7000000501L).startsWith("V_DM_V(\"FA01\","), formulas.toString());
	}

	@Test
	void multiValueDatasetsNeedTheSingleValueDatasetsTheirRowsName() {
		DataSetTurnFormulaUtil util = new DataSetTurnFormulaUtil();
		// Collects the single-value datasets named in the rows of dataset 7000000504. The values
		// are sorted before comparing because the map's order is not fixed.
		Map<Long, String> needs = util.getRelatedSingleDataSetIdFromId(7000000504L, new CalculateService(),
				new DataSetCalculateHelper());
		assertEquals(Arrays.asList("DS01", "DS02", "DS03"), needs.values().stream().sorted().collect(java.util.stream.Collectors.toList()));
		// The expression of row R2 keeps functions such as ROUND and the arithmetic between
		// dataset numbers.
		assertEquals("DS01+DS02*2-ROUND(DS03,2)", util.getCalDataSetFromId(7000000504L).get("R2"));
	}

	@Test
	void dimensionServiceReadsTheModelsDimensionsAndExtensionFields() throws Exception {
		// Four calls: the short numbers of the model's dimensions, the extension fields for id
		// 7000000401 and for 0, and the extension models of type 2.
		String out = run("call kd.fi.bcm.business.disclosure.FIDMDimService().getShortNumbers bcm_model \"1\" 7000000001 \"\"",
				"call kd.fi.bcm.business.disclosure.FIDMDimService().getExtendsFields \"5\" 7000000001 7000000401 \"1\"",
				"call kd.fi.bcm.business.disclosure.FIDMDimService().getExtendsFields \"5\" 7000000001 0 \"1\"",
				"call kd.fi.bcm.business.disclosure.FIDMDimService().getExtendsModel \"2\" 7000000001");
		assertTrue(out.contains("\"p3\":{\"E\":\"Entity\",\"FY\":\"Year\",\"P\":\"Period\""), out);
		assertTrue(out.contains("\"INVESTEE\":\"被投资单位;1\""), out);
		// Id 0 yields an empty map, and the type 2 query yields an empty list.
		assertTrue(out.contains("= {}\n"), out);
		assertTrue(out.contains("= []"), out);
	}
}
