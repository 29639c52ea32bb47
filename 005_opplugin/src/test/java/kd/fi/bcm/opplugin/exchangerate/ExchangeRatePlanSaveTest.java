/*
 * Saves rate plans through the shell's save operation, passing the serialized context the rate
 * form would give, and checks the entity-tree node, scene rows, log row and cube cells each save
 * leaves. The rates scripts load once, so plans and cells persist across tests; saving an existing
 * number again edits that plan, as Rate05's rename shows. context serializes a fixed item of
 * model, scene, year, period and plan, and save uses it with scene 65002 and plan 61003 and
 * prepends model and dimension. cell scans every cell of cube RM for the first one matching all
 * the given members.
 */
package kd.fi.bcm.opplugin.exchangerate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.engine.Cube;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Saving a rate plan (E2) through its save operation, as the shell runs it on the example's model
 * RM, with the checks of its validator and the move of a shared plan's rates between scenarios.
 */
class ExchangeRatePlanSaveTest {

	/**
	 * Resolved against the working directory the tests run from.
	 */
	private static final String EXAMPLES = "../examples/";

	/**
	 * Runs once, so every test shares the loaded rates and each other's plans.
	 */
	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "rates/model.sql", "sql " + EXAMPLES + "rates/rates.sql");
	}

	/**
	 * Executes the lines in order on one Shell and returns all printed output as UTF-8 text.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/** The context the rate form gives the save: the plan maintained in Actual, January 2021. */
	private static String context(long sceneId, long planId, String plan) {
		// The five items go in the order model, scene, year, period, plan, and the serialized text
		// follows --context= on the command line.
		return ObjectSerialUtil.toByteSerialized(FixedItem.newOne(SimpleItem.newOne(60001L, "RM"),
				SimpleItem.newOne(sceneId, "Actual"), SimpleItem.newOne(64003L, "FY2021"),
				SimpleItem.newOne(63002L, "M_M01"), SimpleItem.newOne(planId, plan)));
	}

	private static String save(String fields) throws UnsupportedEncodingException {
		// Every save made through here carries scene 65002 and plan 61003, named RatePreset,
		// whatever number the fields give.
		return run("op bcm_exchangerateplan save --context=" + context(65002L, 61003L, "RatePreset")
				+ " new model=60001 dimension=60101 " + fields);
	}

	private static String scenes(String plan) {
		// Sorted and comma-joined, so "Actual,Forecast" holds whatever the row order; the result
		// is empty when the plan has no scenes.
		return QueryServiceHelper.query("bcm_rateplanscenes", "scene.number", new QFilter("rateplan.number", "=", plan).toArray())
				.stream().map(r -> r.getString("scene.number")).sorted().collect(Collectors.joining(","));
	}

	@Test
	void saveMakesThePlansNodeUnderRateEntity() throws Exception {
		// Two shared scenes are given as multi-select rows 65002 and 65004.
		String out = save("number=Rate05 name=五号方案 issharescene=true mulscene[1].fbasedataid=65002 mulscene[2].fbasedataid=65004");
		assertTrue(out.contains("result: success=true"), out);
		DynamicObject node = QueryServiceHelper.queryOne("bcm_entitymembertree",
				"longnumber,level,isleaf,isexchangerate,issharescene,cslscheme.number,member.number,storagetype",
				new QFilter("number", "=", "Rate05").toArray());
		// Plan nodes go under RateEntity; the three segments of the long number match level 3.
		assertEquals("Entity!RateEntity!Rate05", node.getString("longnumber"));
		assertEquals(3, node.getInt("level"));
		assertTrue(node.getBoolean("isexchangerate") && node.getBoolean("issharescene") && node.getBoolean("isleaf"));
		assertEquals("DefaultRateScheme", node.getString("cslscheme.number"));
		assertEquals("Rate05", node.getString("member.number"));
		assertEquals("Actual,Forecast", scenes("Rate05"));
		// The save writes an application log row whose description is the joined scene list.
		assertNotNull(QueryServiceHelper.queryOne("bos_applog", "id",
				new QFilter("opdescription", "=", "Actual,Forecast").toArray()));
		// a second save of the number renames the plan
		save("number=Rate05 name=五号方案改");
		assertEquals("五号方案改", QueryServiceHelper.queryOne("bcm_entitymembertree", "name",
				new QFilter("number", "=", "Rate05").toArray()).getString("name"));
	}

	@Test
	void aPlanNeedsANewWellFormedNumberANameAndItsSharedScenes() throws Exception {
		// Refused in turn: an empty number, a hyphen, an empty name, a number an org already uses,
		// rate01 clashing with Rate01 by case, and sharing without scenes.
		assertTrue(save("number=\"\" name=无编码").contains("编码不能为空。"));
		assertTrue(save("number=R-06 name=横线").contains("汇率方案编码只能包含字母、数字和下划线。"));
		assertTrue(save("number=Rate06 name=\"\"").contains("名称不能为空。"));
		assertTrue(save("number=E01 name=组织").contains("编码已被组织使用。"));
		assertTrue(save("number=rate01 name=大小写").contains("“编码”已存在。"));
		assertTrue(save("number=Rate07 name=无情景 issharescene=true").contains("请选择共享情景。"));
		// None of the refused numbers may have left a node.
		assertEquals(0, QueryServiceHelper.query("bcm_entitymembertree", "id",
				new QFilter("number", "in", new String[]{"R-06", "Rate06", "rate01", "Rate07"}).toArray()).size());
	}

	@Test
	void changedSharedScenesMoveThePlansRatesInTheCube() throws Exception {
		// the rate form saves Rate01's rates: its cells are in both shared scenarios
		String out = run("open bcm_exchangeratemaintain kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainPlugin",
				"click treeviewap 61004", "click save", "close",
				"op bcm_exchangerateplan save --context=" + context(0L, 61004L, "Rate01")
						+ " new model=60001 dimension=60101 number=Rate01 name=共享汇率方案 issharescene=true"
						+ " mulscene[1].fbasedataid=65002 mulscene[2].fbasedataid=65004");
		assertTrue(out.contains("result: success=true"), out);
		assertEquals("Actual,Forecast", scenes("Rate01"));
		// Values come back with trailing zeros stripped, so a stored 7.20 compares as "7.2".
		assertEquals("7.2", cell("Entity:Rate01", "Scenario:Forecast", "Account:ClosingRate", "Process:USD"));
		assertEquals("7.2", cell("Entity:Rate01", "Scenario:Actual", "Account:ClosingRate", "Process:USD"));
		// Rate01 has no Budget cell, so cell returns null.
		assertEquals(null, cell("Entity:Rate01", "Scenario:Budget"));
	}

	/**
	 * Each cell key maps a dimension to its member; an argument such as "Scenario:Forecast" is
	 * split at the colon and compared with the key's Scenario value, and the first cell matching
	 * every argument gives its FMONEY as a plain string, or null when none matches.
	 */
	private static String cell(String... members) {
		for (Map.Entry<SortedMap<String, String>, Map<String, Object>> c : Cube.of("RM").cells()) {
			boolean match = true;
			for (String m : members) {
				String[] dm = m.split(":");
				// &= keeps match false once any pair fails; a dimension missing from the key
				// yields null, which never equals the member.
				match &= dm[1].equals(c.getKey().get(dm[0]));
			}
			if (match) {
				// BigDecimal strip and plain form turn 7.200 into "7.2" and avoid exponent
				// notation.
				return new java.math.BigDecimal(c.getValue().get("FMONEY").toString()).stripTrailingZeros().toPlainString();
			}
		}
		return null;
	}
}
