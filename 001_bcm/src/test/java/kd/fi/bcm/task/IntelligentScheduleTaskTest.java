package kd.fi.bcm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The scheduled dispatch jobs (B8 rule computation, H5 period open/close, G6 shareholding
 * calculation) as the shell's task action runs the example's plans on RM01, and the rules of a plan
 * run they rest on: the strategies between steps, the checks of orgs, periods and parameters.
 */
class IntelligentScheduleTaskTest {

	private static final String EXAMPLES = "../examples/";
	private static final String TASK = "task kd.fi.bcm.task.IntelligentScheduleTask planId=";
	/**
	 * The entity, period and amount are filled in, in that order.
	 */
	private static final String CELL = "Currency:CNY,Entity:%s,Period:%s,Process:IRpt,Scenario:Actual,Year:FY2021 | FMONEY=%s";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "rules/model.sql", "sql " + EXAMPLES + "rules/merge.sql", "sql " + EXAMPLES + "rules/rules.sql",
				"sql " + EXAMPLES + "dispatch/plans.sql");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static String cell(String entity, String account, String period, String value) {
		return "cube RM01 set Entity:" + entity + ",Account:" + account + ",Year:FY2021,Period:" + period
				+ ",Scenario:Actual,Currency:CNY,Process:IRpt=" + value;
	}

	/** A plan of the model on Actual with the strategy and its steps (type, name, parameter row). */
	private static void plan(long id, String strategy, Object[]... steps) {
		// Every plan is on model 9000, scenario 9462, period type '1'. Steps are numbered from 1
		// with entry ids id*10+i, so plan 8101's first step is 81010.
		StringBuilder sql = new StringBuilder("insert into t_bcm_dspplanentity (fid, fnumber, fmodelid, fscenarioid, fperiodtype, fstrategy) values (")
				.append(id).append(", 'T").append(id).append("', 9000, 9462, '1', '").append(strategy).append("');\n");
		for (int i = 0; i < steps.length; i++) {
			sql.append("insert into t_bcm_dspplanentity_operationentry (fentryid, fid, fseq, foperationtype, foperationname, fexecparamid) values (")
					.append(id * 10 + i).append(", ").append(id).append(", ").append(i + 1).append(", '").append(steps[i][0])
					.append("', '").append(steps[i][1]).append("', ").append(steps[i][2]).append(");\n");
		}
		DB.runScript(sql.toString());
	}

	private static String status(String org, long period) {
		return QueryServiceHelper.queryOne("bcm_periodsetting", "datastatus", new QFilter("entity.number", "=", org)
				.and("period", "=", period).toArray()).getString("datastatus");
	}

	private static BigDecimal equv(long relationId) {
		return QueryServiceHelper.queryOne("bcm_invrelation", "equvscale", new QFilter("id", "=", relationId).toArray())
				.getBigDecimal("equvscale");
	}

	@Test
	void monthEndPlanComputesRulesClosesThePeriodAndRecalculatesShares() throws Exception {
		run(cell("E01", "A101", "M_M01", "1000"), cell("E01", "A102", "M_M01", "200"), cell("E01", "A200", "M_M01", "700"),
				cell("E02", "A101", "M_M01", "800"), cell("E02", "A200", "M_M01", "500"));
		// The cube is printed after the plan so the A500 results can be read.
		String out = run(TASK + "7501", "cube RM01");
		// B8: the rules ran for E01 and E02; E03 (closed) and E04 (not writable) were warned
		assertTrue(out.contains("Account:A500," + String.format(CELL, "E01", "M_M01", "375.0")), out);
		assertTrue(out.contains("Account:A500," + String.format(CELL, "E02", "M_M01", "225.0")), out);
		assertTrue(out.contains("\"seq\":1,\"operation\":\"规则计算\",\"status\":\"成功\",\"warnings\":[\"[E03]数据期间已关闭或未开启，无法进行操作。\",\"执行人无组织成员[E04]写入权限，请联系管理员。\"]"), out);
		// H5: January closed for G01 and below, but not for E04
		assertEquals("0", status("E01", 9452L));
		assertEquals("0", status("G01", 9452L));
		assertEquals("1", status("E04", 9452L));
		// G6: the equivalent ratios through each relation and the dynamic share, logged
		assertEquals(0, new BigDecimal("60").compareTo(equv(7201L)));
		assertEquals(0, BigDecimal.ZERO.compareTo(equv(7202L)));
		assertEquals(0, new BigDecimal("30").compareTo(equv(7203L)));
		assertEquals(0, new BigDecimal("65").compareTo(QueryServiceHelper.queryOne("bcm_dynamicstockratio", "confirmsharescale",
				new QFilter("id", "=", 7302L).toArray()).getBigDecimal("confirmsharescale")));
		// Exactly one log row for G01 in January.
		assertEquals(1, QueryServiceHelper.query("bcm_invrelationlog", "id", new QFilter("mergenode", "=", 9202L).and("period", "=", 9452L).toArray()).size());
		// a step without parameters fails with the code's message
		assertTrue(out.contains("\"status\":\"失败\",\"warnings\":[\"执行操作[规则复算]没有设置执行参数。\"]"), out);
	}

	@Test
	void strategiesRunAStepOnlyAfterTheStatusTheyAskFor() throws Exception {
		// February has no open period: the rule step fails
		DB.runScript("insert into t_bcm_dspparamentity (fid, fmodelid, fyearid, fperiodid, fentity, fprocess) values "
				+ "(8001, 9000, 9403, 9453, '[{\"id\":9203,\"scope\":10}]', '[{\"id\":9482,\"scope\":10}]');"
				+ "insert into t_bcm_dspparamentity (fid, fmodelid, fyearid, fperiodid, fentity, foptype) values "
				+ "(8002, 9000, 9403, 9453, '[{\"id\":9204,\"scope\":10}]', '1');");
		// Strategy 1 runs a step only after the one before succeeded. The failed rule step skips
		// the opening, at 1 of 2 = 50% and then 100%.
		plan(8101, "1", new Object[]{"1", "规则", 8001}, new Object[]{"2", "开启", 8002});
		String out = run(TASK + "8101");
		assertTrue(out.contains("progress: 50% 规则 失败") && out.contains("progress: 100% 开启 未执行"), out);
		// Strategy 2 runs a step only after a failure. The opening follows the failed rule step (2
		// of 3, shown as 66%), and the last rule step follows a success, so it is skipped.
		plan(8102, "2", new Object[]{"1", "规则", 8001}, new Object[]{"2", "开启", 8002}, new Object[]{"1", "规则", 8001});
		out = run(TASK + "8102");
		assertTrue(out.contains("66% 开启 成功") && out.contains("100% 规则 未执行"), out);
		assertEquals("1", status("E02", 9453L));
		// a strategy of 0 runs every step
		plan(8103, "0", new Object[]{"1", "规则", 8001}, new Object[]{"1", "规则", 8001});
		assertTrue(run(TASK + "8103").contains("100% 规则 失败"));
	}

	@Test
	void periodOffsetsMayNotLeaveAGivenYear() throws Exception {
		// RM01's years have two months: two periods on from any month of FY2020 is in FY2021
		DB.runScript("insert into t_bcm_dspplanentity (fid, fnumber, fmodelid, fscenarioid, fperiodoffset, fperiodtype) values "
				+ "(8201, 'T8201', 9000, 9462, 2, '1');"
				+ "insert into t_bcm_dspplanentity_operationentry (fentryid, fid, fseq, foperationtype, foperationname, fexecparamid) values "
				+ "(82011, 8201, 1, '2', '开启', 8202);"
				+ "insert into t_bcm_dspparamentity (fid, fmodelid, fyearid, fentity, foptype) values "
				+ "(8202, 9000, 9402, '[{\"id\":9203,\"scope\":10}]', '1');");
		String out = run(TASK + "8201");
		assertTrue(out.contains("已指定财年时期间偏移不能跨财年。"), out);
		// without a year the current one is taken, which RM01 does not have
		DB.runScript("update t_bcm_dspparamentity set fyearid = 0, fperiodid = 9453 where fid = 8202;");
		assertTrue(run(TASK + "8201").contains("财年或期间不存在。"));
	}

	@Test
	void shareholdingChecksTheNodeAndItsRatios() throws Exception {
		// a leaf is no merge node; ratios into E02 above 100% are refused before anything is written
		DB.runScript("insert into t_bcm_dspparamentity (fid, fmodelid, fyearid, fperiodid, fmergeentityid, fdynamicstock, fstaticstock, fcaltype, fcalrange) values "
				+ "(8301, 9000, 9403, 9453, 9203, '1', '1', 1, 1),"
				+ "(8302, 9000, 9403, 9453, 9202, '0', '1', 2, 1);"
				+ "insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, fconfirmscale, fequvscale, fisdelete) values "
				+ "(8311, 9000, 9462, 9403, 9453, 9202, 7101, 9204, 80, 0, '0'),"
				+ "(8312, 9000, 9462, 9403, 9453, 9202, 7103, 9204, 30, 0, '0');");
		plan(8301, "0", new Object[]{"4", "持股", 8301}, new Object[]{"4", "持股", 8302});
		String out = run(TASK + "8301");
		assertTrue(out.contains("组织E01不是合并节点。"), out);
		assertTrue(out.contains("合并节点G01中被投资公司E02的持股比例合计超过100%。"), out);
		// The refusal comes before any write, so the ratio is still 0.
		assertEquals(0, BigDecimal.ZERO.compareTo(equv(8311L)));
		// within 100% the calculation of empty ratios (type 2) fills them
		DB.runScript("update t_bcm_invrelation set fconfirmscale = 70 where fid = 8311;");
		run(TASK + "8301");
		assertEquals(0, new BigDecimal("70").compareTo(equv(8311L)));
		// G01 disposed of in January: warned in February and not recalculated
		out = run("sql " + EXAMPLES + "dispatch/disposed.sql", TASK + "7505");
		assertTrue(out.contains("组织成员[G01]在当前财年期间已被处置/禁用，无法执行操作。"), out);
		assertEquals(0, BigDecimal.ZERO.compareTo(equv(7204L)));
	}

	@Test
	void aTopCompanyPartlyHeldFromOutsideStillPassesOnItsWholeShare() throws Exception {
		// FY2020: X99 (outside G01) holds 20% of E01, E01 60% of E02; E01 is still a top company of G01
		DB.runScript("insert into t_bcm_dspparamentity (fid, fmodelid, fyearid, fperiodid, fmergeentityid, fdynamicstock, fstaticstock, fcaltype, fcalrange) values "
				+ "(8401, 9000, 9402, 9452, 9202, '0', '1', 1, 1);"
				+ "insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, fconfirmscale, fequvscale, fisdelete) values "
				+ "(8411, 9000, 9462, 9402, 9452, 9202, 7103, 9203, 20, 0, '0'),"
				+ "(8412, 9000, 9462, 9402, 9452, 9202, 7101, 9204, 60, 0, '0');");
		plan(8401, "0", new Object[]{"4", "持股", 8401});
		// G01 exists from 2020 on, even once the disposal of the test above is loaded
		DB.execute(null, "insert into t_bcm_entitymembertree_bizchangerds (fentryid, fid, fseq, fchangetype, fbizeffdate) "
				+ "values (8419, 9202, 0, 'INITADD', timestamp '2020-01-01 00:00:00')");
		try {
			String out = run(TASK + "8401");
			assertEquals(0, new BigDecimal("60").compareTo(equv(8412L)), out);
		} finally {
			DB.execute(null, "delete from t_bcm_entitymembertree_bizchangerds where fentryid = 8419");
		}
	}
}
