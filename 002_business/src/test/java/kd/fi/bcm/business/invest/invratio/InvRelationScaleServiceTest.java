/*
 * Saves, checks and deletes share ratios through InvRelationScaleService on the investment
 * example, mostly by calling its methods through the shell with a JSON argument. ratio builds that
 * JSON from the fixed WHERE part (model, scenario, year, period, merge node G01 and shareholder
 * H01) plus the investee, relation type and scale map. relation and direct queries then read what
 * was stored in bcm_invrelation or bcm_dynamicstockratio. The last case calls the checks in Java
 * on one InvRelationScaleInfo, filled in the order the checks need: the type first, then the
 * numbers that cvtInvrelationId turns into ids before checkDimWritePerm.
 */
package kd.fi.bcm.business.invest.invratio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.invest.invratio.model.InvRelationScaleInfo;

/**
 * The static and dynamic share ratios of job G2 on the example's model INV (merge node G01, Actual
 * FY2021 January): saved, checked and deleted.
 */
class InvRelationScaleServiceTest {

	/**
	 * A shell call line; the method name and its JSON argument are appended after the trailing
	 * dot.
	 */
	private static final String CALL = "call kd.fi.bcm.business.invest.invratio.InvRelationScaleService().";
	/**
	 * Ends with a comma so that ratio can append the investee fields right after it.
	 */
	private static final String WHERE = "\"model\":60,\"scenario\":6602,\"year\":6402,\"period\":6502,\"orgUnit\":\"G01\",\"orgUnitId\":6702,"
			+ "\"shareholder\":\"H01\",\"shareholderId\":6803,";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql ../examples/investment/model.sql", "sql ../examples/investment/invest.sql");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static String ratio(String investee, long investeeId, String type, String scales) {
		// confirmScaleMap is inserted as raw JSON, so scales must already be a JSON object such as
		// {"FinPOwn":30}.
		return "{" + WHERE + "\"investCompany\":\"" + investee + "\",\"investCompanyId\":" + investeeId + ",\"relationType\":\""
				+ type + "\",\"confirmScaleMap\":" + scales + "}";
	}

	private static DynamicObject relation(String investee, String type) {
		// Returns null when no relation with that investee and type exists; the physical-delete
		// case relies on this.
		return QueryServiceHelper.queryOne("bcm_invrelation", "confirmscale,minconfirmscale,relaseq,isdelete",
				new QFilter("investeecompany.number", "=", investee).and("invrelatype", "=", type).toArray());
	}

	@Test
	void staticRatiosAreUpdatedOrCheckedAndAdded() throws Exception {
		String out = run(CALL + "saveStaticSale " + ratio("S01", 6704, "2", "{\"FinPOwn\":66.666}"),
				CALL + "saveStaticSale " + ratio("S02", 6705, "1", "{\"FinPOwn\":30}"));
		assertFalse(out.contains("!"), out);
		// 66.666 is stored rounded to two places as 66.67, and the minority share is the rest of
		// 100: 100 − 66.67 = 33.33; for S02, 100 − 30 = 70.
		assertEquals(0, new BigDecimal("66.67").compareTo(relation("S01", "2").getBigDecimal("confirmscale")));
		assertEquals(0, new BigDecimal("33.33").compareTo(relation("S01", "2").getBigDecimal("minconfirmscale")));
		assertEquals(1, relation("S01", "2").getInt("relaseq"));
		assertEquals(0, new BigDecimal("70").compareTo(relation("S02", "1").getBigDecimal("minconfirmscale")));
	}

	@Test
	void aNewStaticRatioMustNameAnIndependentInvesteeAndStayWithin100() throws Exception {
		// B01 is refused as an investee because it is not an independent legal company.
		assertTrue(run(CALL + "saveStaticSale " + ratio("B01", 6706, "1", "{\"FinPOwn\":20}"))
				.contains("被投资单位B01必须为独立法人公司。"));
		// a joint holding across levels keeps its ratio as the minority share, which may not pass 100
		assertTrue(run(CALL + "saveStaticSale " + ratio("S02", 6705, "5", "{\"FinPOwn\":120}")).contains("持股比例之和不能大于100。"));
		// Neither refused save left a type-5 relation behind.
		assertFalse(QueryServiceHelper.exists("bcm_invrelation", new QFilter("invrelatype", "in", new String[]{"5"}).toArray()));
	}

	@Test
	void staticRatiosAreDeletedLogicallyOrForGood() throws Exception {
		run(CALL + "saveStaticSale " + ratio("S02", 6705, "3", "{\"FinPOwn\":40}"),
				CALL + "saveStaticSale " + ratio("S01", 6704, "4", "{\"FinPOwn\":25}"));
		// The logical delete keeps S02's row with isdelete set to "1"; the physical delete removes
		// S01's row, so relation returns null.
		run(CALL + "deleteStaticSaleLogic " + ratio("S02", 6705, "3", "{}"), CALL + "deleteStaticScale " + ratio("S01", 6704, "4", "{}"));
		assertEquals("1", relation("S02", "3").getString("isdelete"));
		assertEquals(null, relation("S01", "4"));
	}

	@Test
	void dynamicRatiosAreSavedCheckedAndDeleted() throws Exception {
		// An opening ratio of 80 plus a movement of 5 gives the closing 85.
		String out = run(CALL + "savedynamicScale " + ratio("S01", 6704, "ZZ", "{\"FinBegPOwn\":80,\"FinMovPOwn\":5,\"FinEndPOwn\":85}"));
		assertFalse(out.contains("!"), out);
		// An opening ratio of 150 is outside 0 to 100 and is refused.
		assertTrue(run(CALL + "savedynamicScale " + ratio("S01", 6704, "HB", "{\"FinBegPOwn\":150,\"FinMovPOwn\":0,\"FinEndPOwn\":50}"))
				.contains("确认期初持股比例应在0到100之间。"));
		run(CALL + "deleteDynamicScaleLogic " + ratio("S02", 6705, "ZZ", "{}"));
		// The logical delete marks S02's stored dynamic ratio 62101 with status "2" rather than
		// removing it.
		assertEquals("2", QueryServiceHelper.queryOne("bcm_dynamicstockratio", "status", new QFilter("id", "=", 62101L).toArray())
				.getString("status"));
		run(CALL + "deleteDynamicScale " + ratio("S01", 6704, "ZZ", "{}"));
		// Deleting S01's dynamic ratios for good leaves none in bcm_dynamicstockratio, but its
		// relation in bcm_invrelation stays.
		assertFalse(QueryServiceHelper.exists("bcm_dynamicstockratio", new QFilter("investeecompany.number", "=", "S01").toArray()));
		assertTrue(QueryServiceHelper.exists("bcm_invrelation", new QFilter("investeecompany.number", "=", "S01").toArray()));
	}

	@Test
	void relationTypesAndRowsAreCheckedAndResolved() throws Exception {
		InvRelationScaleService service = new InvRelationScaleService();
		InvRelationScaleInfo info = new InvRelationScaleInfo();
		info.setModel(60L);
		info.setScenario(6602L);
		info.setYear(6402L);
		info.setPeriod(6502L);
		info.setRelationType("D");
		// With categorized "0", type D is rewritten in place to "2". With categorized "1", the
		// type QQ is refused and named in the message.
		info.setCategorized("0");
		service.checkRelationType(info);
		assertEquals("2", info.getRelationType());
		info.setRelationType("QQ");
		info.setCategorized("1");
		assertTrue(assertThrows(KDBizException.class, () -> service.checkRelationType(info)).getMessage().contains("QQ"));
		info.setOrgUnit("G01");
		info.setShareholder("H01");
		info.setInvestCompany("S02");
		info.setRelationType("2");
		info.setCategorized("0");
		// Looks up the ids of G01, H01 and S02 by number and writes them back into info.
		// checkDimWritePerm then passes for S02 and fails for the unknown S99.
		service.cvtInvrelationId(info);
		assertEquals(Long.valueOf(6702L), info.getOrgUnitId());
		assertEquals(Long.valueOf(6803L), info.getShareholderId());
		assertEquals(Long.valueOf(6705L), info.getInvestCompanyId());
		service.checkDimWritePerm(info);
		info.setInvestCompany("S99");
		info.setConfirmScaleMap(Collections.emptyMap());
		assertTrue(assertThrows(KDBizException.class, () -> service.checkDimWritePerm(info)).getMessage().contains("S99不存在"));
	}
}
