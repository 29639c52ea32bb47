package kd.fi.bcm.business.adjust.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.shell.Shell;

/**
 * The linkage rules adjustment rows need (job C7) on the example's model MA with its rule LM01
 * imported as the example does, and the rules of when a rule takes effect.
 */
class LinkageMappingPoolTest {

	private static final String EXAMPLES = "../examples/";

	/**
	 * The model, the adjustments and the imported rule LM01 are loaded once for all tests of the
	 * class.
	 */
	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "adjustments/model.sql", "sql " + EXAMPLES + "adjustments/adjust.sql",
				"import bcm_linkagemapping kd.fi.bcm.formplugin.linkagemapping.LinkageMappingImport " + EXAMPLES
						+ "adjustments/linkage.csv importtype=new");
	}

	/**
	 * Runs the lines in one shell and returns everything it printed, read as UTF-8.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static List<DynamicObject> rows(long adjust) {
		return Arrays.asList(BusinessDataServiceHelper.load("bcm_rptadjustdata", "id", new QFilter("adjust", "=", adjust).toArray()));
	}

	@Test
	void rowsGetTheRulesOfTheirAccountAndChangeType() throws Exception {
		String out = run("js " + EXAMPLES + "adjustments/linkagepool.js");
		assertTrue(out.contains("no rules: false"), out);
		assertTrue(out.contains("6001_CT01: LM01 (2 rows)"), out);
		// The account's list is empty whether its line ends with a newline or ends the output.
		assertTrue(out.contains("1001_CT01: \n") || out.endsWith("1001_CT01: "), out);
	}

	@Test
	void aRuleTakesEffectOnlyWhereItsEffectiveRowsSay() {
		// FY2023 January on (year scope 2, apply type 2): FY2024 too; then January of FY2023 only, read
		// in the same thread (the rules of one period are not those of another)
		LinkageMappingPool laterYear = new LinkageMappingPool(30L, 31902L, 32003L, 32102L);
		laterYear.initAdjustLinkageConfig(rows(34002L));
		assertFalse(laterYear.nonLinkageConfig());
		// This changes the effective rows of every imported rule.
		DB.execute(null, "update t_bcm_linkagemapping_effective set fyearscope = 1, fapplytype = '1'");
		// Clearing the cache makes the next pool read the changed rows instead of cached ones.
		kd.bos.servicehelper.operation.SaveServiceHelper.clearDataEntityCache("bcm_linkagemapping");
		LinkageMappingPool onlyJanuary = new LinkageMappingPool(30L, 31902L, 32002L, 32103L);
		onlyJanuary.initAdjustLinkageConfig(rows(34002L));
		assertTrue(onlyJanuary.nonLinkageConfig());
		LinkageMappingPool january = new LinkageMappingPool(30L, 31902L, 32002L, 32102L);
		january.initAdjustLinkageConfig(rows(34002L));
		// The first adjustment row needs exactly one rule.
		assertEquals(1, january.getNeedLinkageConfig(rows(34002L).get(0)).size());
		// Restores the imported values (year scope 2, apply type 2) so later tests see the
		// example's rules.
		DB.execute(null, "update t_bcm_linkagemapping_effective set fyearscope = 2, fapplytype = '2'");
		kd.bos.servicehelper.operation.SaveServiceHelper.clearDataEntityCache("bcm_linkagemapping");
	}
}
