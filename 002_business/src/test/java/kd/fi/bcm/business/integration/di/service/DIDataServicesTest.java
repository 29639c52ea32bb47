/*
 * Runs the data-integration steps on model DI1 from import to export. loadModel loads the model
 * and schemes, then adds four execution records and an extended-source scheme S9 with its own
 * table of two rows. A case first imports through importRows, which creates a scheme's plan tables
 * for the year and period and then imports for one execution record, org and currency. step then
 * runs a convert or an export through DIIntegrateDispatcher2 for one org–scheme pair. Results are
 * read back from the plan tables with column, from the cube through the shell, or through the EXT
 * query service; cases that change mapping rows or scheme flags undo the change in finally.
 */
package kd.fi.bcm.business.integration.di.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integration.di.provider.DIImportDataFactory;
import kd.fi.bcm.business.integration.di.util.DIMappingRules;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;

/**
 * The data-integration services behind the execution jobs (I1): which source rows an import takes,
 * why a converted row is not matched, how an export writes the cube (replacing or adding), and the
 * plan-table queries of an extended source. On the example's model DI1 and schemes S1 and S2.
 */
class DIDataServicesTest {

	private static final String EXAMPLES = "../examples/";

	@BeforeAll
	static void loadModel() {
		run("sql " + EXAMPLES + "integration/model.sql", "sql " + EXAMPLES + "integration/schemes.sql",
				"sql " + EXAMPLES + "integration/more.sql");
		// execution records of the tests: S1 for E02, S2 for E01, S9 (an extended source) for E01
		for (long[] r : new long[][]{{9001, 7201, 6104}, {9002, 7202, 6103}, {9003, 7209, 6103}, {9004, 7201, 6103}}) {
			// All records share model 60, scenario 6502, year 6302, period 6402 and currency 6602;
			// only the id, scheme and org vary, and these are the ids that importRows and step are
			// later called with.
			DB.execute(null, "insert into t_bcm_isschemeexecuterec (fid, fmodelid, fschemeid, forgid, fscenarioid, ffyid,"
					+ " fperiodid, fcurrencyid) values (?, 60, ?, ?, 6502, 6302, 6402, 6602)", new Object[]{r[0], r[1], r[2]});
		}
		// runScript takes several statements separated by newlines. S9 maps company C01 to E01 and
		// maps an empty source account number to 1001, while C02 gets no entity mapping.
		DB.runScript("insert into t_bcm_isscheme (fid, fnumber, fname, fmodelid, fissrcid, fistargid, fextendsmodelid,"
				+ " fextendstable, fsinglemetric, fstatus, feffectivedate) values (7209, 'S9', '扩展来源', 60, 7004, 7003, 7531,"
				+ " 't_di_ext_s9', 'amount', '1', timestamp '2020-01-01 00:00:00');\n"
				+ "insert into t_bcm_isbaseentlist (fid, fnumber, fname, fschemeid) values (7491, 'company', '公司', 7209);\n"
				+ "insert into t_bcm_isbaseentlist (fid, fnumber, fname, fschemeid) values (7492, 'ChangeType', '变动类型', 7209);\n"
				+ "insert into t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype) values (7591, 'Entity-company', '组织', 7209, '1');\n"
				+ "insert into t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype) values (7592, 'ChangeType-ChangeType', '变动类型', 7209, '5');\n"
				+ "insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7691, 7209, 7591, 601, 'E01', 'C01');\n"
				+ "insert into t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype) values (7593, 'Account', '科目', 7209, '2');\n"
				+ "insert into t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, ftagdimensionid) values (7594, 7593, 1, 602);\n"
				+ "insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7692, 7209, 7593, 602, '1001', '');\n"
				+ "create table t_di_ext_s9 (fid bigint primary key, fcompany varchar(20), fchangetype varchar(20), famount decimal(19,4));\n"
				+ "insert into t_di_ext_s9 values (1, 'C01', 'EndBalance', 12);\n"
				+ "insert into t_di_ext_s9 values (2, 'C02', 'EndBalance', 13);\n");
	}

	private static String run(String... lines) {
		// A new Shell is built on each call, so nothing printed earlier leaks into the returned
		// text.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true));
		for (String line : lines) {
			shell.execute(line);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static Map<String, Object> importRows(long scheme, long executeId, long org, long currency) {
		// The plan tables for the scheme, year and period must exist before import; a step on a
		// scheme that was never imported fails, as stepsNeedTheirPlanTablesAndAnOperation shows.
		DIDataHandleFactory.getDataHandleService("").createPlan(scheme, 6302, 6402);
		// The returned map carries total_count, the number of rows taken, and msg, which lists
		// each context dimension as target [source].
		return DIImportDataFactory.getImportDataService("").importData(scheme, executeId, 60, 6502, 6302, 6402, currency, org);
	}

	/** Runs the step for the org and scheme of the execution record. */
	private static void step(DIOperationEnum operation, long executeId, long scheme, String schemeNumber, long org,
			String orgNumber) {
		// Model, scenario, year, period and currency match the execution records; the operation
		// and the execution id are passed as custom parameters for the dispatcher.
		IntegrateEntity entity = new IntegrateEntity();
		entity.setModel(60L, "DI1");
		entity.setScene(6502L, "Actual");
		entity.setYear(6302L, "FY2020");
		entity.setPeriod(6402L, "M_M01");
		entity.setCurrency(6602L, "EC");
		entity.putCustomParam(DIContextParam.OPERATION, operation);
		entity.putCustomParam(DIContextParam.EXECUTE_ID, executeId);
		entity.addOrgSchemePair(org, orgNumber, scheme, schemeNumber);
		DIIntegrateDispatcher2.submitTask2(entity, true);
	}

	private static List<String> column(String sql, Object... params) {
		// Collects the first column of every row as a string, so numeric codes are compared as
		// text such as "1".
		return DB.query(null, sql, params, rs -> {
			List<String> values = new ArrayList<>();
			while (rs.next()) {
				values.add(rs.getString(1));
			}
			return values;
		});
	}

	@Test
	void importTakesTheRowsMappedToTheContext() {
		Map<String, Object> e02 = importRows(7201, 9001, 6104, 6602);
		// Only C02's row belongs to E02. Currency CNY has no source counterpart (empty brackets),
		// so no row is taken with it.
		assertEquals(1, e02.get("total_count"));
		assertEquals("Entity=E02 [C02]; Year=FY2020 [2020]; Period=M_M01 [01]; Currency=EC [RMB]", e02.get("msg"));
		Map<String, Object> cny = importRows(7201, 9001, 6104, 6603);
		assertEquals(0, cny.get("total_count"));
		assertTrue(cny.get("msg").toString().endsWith("Currency=CNY []"), cny.get("msg").toString());
		// After the second import for record 9001 took no rows, the plan table holds no row for
		// 9001.
		assertEquals(0, column("select fid from t_di_s1_fy2020_m_m01 where fexecuteid = 9001").size());
	}

	@Test
	void convertSaysWhyARowIsNotMatched() {
		// Id 7699 adds a second target for source account 8888 in dimension map 7502. It is
		// removed in finally, so the later convert and the other cases run without it.
		DB.execute(null, "insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber)"
				+ " values (7699, 7201, 7502, 602, '1003', '8888')");
		try {
			importRows(7201, 9004, 6103, 6602);
			step(DIOperationEnum.OpConvert, 9004, 7201, "S1", 6103, "E01");
			// While the extra mapping exists, the row's fmsg code is 2. Once it is gone,
			// converting again sets code 1 and leaves the row unmatched, while four rows of record
			// 9004 match.
			assertEquals("2", column("select fmsg from t_di_s1_fy2020_m_m01_cp where fexecuteid = 9004 and facct_s = '8888'").get(0));
		} finally {
			DB.execute(null, "delete from t_bcm_ismembermap where fid = 7699");
		}
		step(DIOperationEnum.OpConvert, 9004, 7201, "S1", 6103, "E01");
		assertEquals("1", column("select fmsg from t_di_s1_fy2020_m_m01_cp where fexecuteid = 9004 and facct_s = '8888'").get(0));
		assertEquals("0", column("select fmatchingstatus from t_di_s1_fy2020_m_m01_cp where facct_s = '8888'").get(0));
		assertEquals(4, column("select fidnew from t_di_s1_fy2020_m_m01_cp where fexecuteid = 9004 and fmatchingstatus = '1'").size());
	}

	@Test
	void aSpecialMappingIsUsedWhileItIsOn() {
		// With the special-mapping flag on S1, the Account rule turns acct 6601 into 1122. The
		// flag is reset in finally so other cases keep the plain mapping.
		DB.execute(null, "update t_bcm_isscheme set fspecialmapping = '1' where fid = 7201");
		try {
			Map<String, String> row = new HashMap<>();
			row.put("acct", "6601");
			assertEquals("1122", DIMappingRules.of(7201).get("Account").map(row));
		} finally {
			DB.execute(null, "update t_bcm_isscheme set fspecialmapping = '0' where fid = 7201");
		}
	}

	@Test
	void exportReplacesOrAddsByTheImportMode() {
		importRows(7201, 9004, 6103, 6602);
		step(DIOperationEnum.OpConvert, 9004, 7201, "S1", 6103, "E01");
		// Each scheme is exported twice in a row, so the cube values show whether a second export
		// replaces or adds to the first under that scheme's import mode.
		step(DIOperationEnum.OpExport, 9004, 7201, "S1", 6103, "E01");
		step(DIOperationEnum.OpExport, 9004, 7201, "S1", 6103, "E01");
		importRows(7202, 9002, 6103, 6602);
		step(DIOperationEnum.OpConvert, 9002, 7202, "S2", 6103, "E01");
		step(DIOperationEnum.OpExport, 9002, 7202, "S2", 6103, "E01");
		step(DIOperationEnum.OpExport, 9002, 7202, "S2", 6103, "E01");
		String cube = run("cube DI1");
		assertTrue(cube.contains("Account:1002,ChangeType:EndBalance,Currency:EC,Entity:E01,Period:M_M01,Scenario:Actual,"
				+ "Year:FY2020 | FMONEY=250\n"), cube);
		assertTrue(cube.contains("Account:1001,ChangeType:EndBalance,Currency:EC,Entity:E01,Period:M_M01,Scenario:Actual,Year:FY2020 | FMONEY=122\n"), cube);
		// Of record 9004's rows for account 1002, exactly one has fidnew equal to ftraceid. Source
		// account 9999 gets fmsg code 4.
		List<String> carriers = column("select fidnew from t_di_s1_fy2020_m_m01_cp where fexecuteid = 9004 and facct_s = '1002'"
				+ " and fidnew = ftraceid");
		assertEquals(1, carriers.size());
		assertEquals("4", column("select fmsg from t_di_s1_fy2020_m_m01_cp where fexecuteid = 9004 and facct_s = '9999'").get(0));
	}

	@Test
	void stepsNeedTheirPlanTablesAndAnOperation() {
		// Scheme 7203 was never imported, so convert stops with a message prefixed by the org and
		// scheme numbers. An entity with no model, context or pair is refused as well.
		KDBizException noPlan = assertThrows(KDBizException.class,
				() -> step(DIOperationEnum.OpConvert, 9003, 7203, "S3", 6103, "E01"));
		assertTrue(noPlan.getMessage().contains("E01/S3: 请先导入数据。"), noPlan.getMessage());
		IntegrateEntity entity = new IntegrateEntity();
		assertThrows(KDBizException.class, () -> DIIntegrateDispatcher2.submitTask2(entity, true));
	}

	@Test
	void extendedSourceShowsItsExtensionDimensions() {
		importRows(7209, 9003, 6103, 6602);
		step(DIOperationEnum.OpConvert, 9003, 7209, "S9", 6103, "E01");
		IDIDataQueryService query = DIDataQueryFactory.getDataQueryService("EXT");
		// The step2 SQL reads the plan table together with its converted table, and the extension
		// dimension ChangeType appears under the alias changetype_changetype.
		String sql = query.buildDataSql("step2", "t_di_s9_fy2020_m_m01", "t_di_s9_fy2020_m_m01_cp", 9003L, null);
		assertTrue(sql.contains("b.fchangetype as changetype_changetype"), sql);
		List<String> columns = new ArrayList<>();
		Map<String, String> labels = new HashMap<>();
		labels.put("fentity_t", "组织_目标");
		// queryData fills columns with header names, renaming fentity_t through the labels map,
		// and returns page 1 of up to 10 rows. Here it is one row carrying EndBalance and the
		// status text 成功.
		List<List<Object>> rows = query.queryData(sql, null, columns, 1, 10, "step2", labels);
		assertEquals(1, rows.size());
		assertTrue(columns.contains("组织_目标"), columns.toString());
		assertTrue(columns.contains("changetype_changetype"), columns.toString());
		assertTrue(rows.get(0).contains("EndBalance"), rows.toString());
		assertTrue(rows.get(0).contains("成功"), rows.toString());
	}
}
