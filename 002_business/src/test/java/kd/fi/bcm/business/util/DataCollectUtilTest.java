/*
 * Checks the data-collect helpers against the example reports-tasks model. The model and data SQL
 * are loaded once through a shell that prints into a shared buffer. Each test then calls the
 * helpers either as shell "call" lines, whose printed output is matched as text, or directly,
 * checking the returned values and the bcm_datacollect rows they write. Every test relies on that
 * single load having run first.
 */
package kd.fi.bcm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The data-collect defaults and status (K6) as the example reports-tasks.txt runs them, and the
 * rules they rest on.
 */
class DataCollectUtilTest {

	private static final String EXAMPLES = "../examples/";
	private static Shell shell;
	private static ByteArrayOutputStream out;

	@BeforeAll
	static void load() throws Exception {
		out = new ByteArrayOutputStream();
		// The shell prints into the buffer as UTF-8 with auto-flush, so run can decode the output
		// right after each line.
		shell = new Shell(new PrintStream(out, true, "UTF-8"));
		// The model script runs before the data script, and all later tests read the rows these
		// two create.
		run("sql " + EXAMPLES + "reports-tasks/model.sql", "sql " + EXAMPLES + "reports-tasks/data.sql");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		// Clearing the buffer first means the returned text holds only the output of these lines.
		out.reset();
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	@Test
	void pageDefaultsPreferTheOrgsOwnRows() throws Exception {
		// The shell takes quoted strings and a bracketed id list, and the printed map is matched
		// by regex with the quotes around its keys optional.
		String e02 = run("call kd.fi.bcm.business.util.DataCollectUtil.collectPageSelect \"RT\" \"E02\" [3000000201,3000000203]");
		assertTrue(e02.matches("(?s).*3000000201\"?:\\{\"Currency\":\"USD\",\"Scenario\":\"Actual\"},.*")
				&& e02.matches("(?s).*3000000203\"?:\\{\"Process\":\"EIRpt\",\"Currency\":\"DC\"}}.*"), e02);
		// the every-org row applies to E01; its process always resolves to EIRpt; the currency page
		// dimension keeps no member
		Map<Long, Map<String, String>> e01 = DataCollectUtil.collectPageSelect("RT", "E01", Arrays.asList(3000000201L));
		assertEquals("EIRpt", e01.get(3000000201L).get("Process"));
		assertTrue(e01.get(3000000201L).containsKey("Currency"));
		// The key being present with a null value shows the dimension is kept without a member,
		// which differs from the key being absent.
		assertNull(e01.get(3000000201L).get("Currency"));
		assertTrue(DataCollectUtil.getTemplateVewPage(3000000202L).isEmpty());
	}

	@Test
	void theStatusRecordIsKeptOnceAndStampedWhenExecuting() throws Exception {
		// The first call, through the shell, creates the record for org 81203 with status 1 and
		// group 5.
		run("call kd.fi.bcm.business.util.DataCollectUtil.setCaculateStatus '1' 81000 81462 81402 81453 81203 3000000202 5");
		DynamicObject started = record(81203L);
		assertEquals("1", started.getString("collectstatus"));
		assertNotNull(started.getDate("starttime"));
		DataCollectUtil.setCaculateStatus('2', 81000, 81462, 81402, 81453, 81203, 3000000202L, 6);
		DynamicObject done = record(81203L);
		assertEquals("2", done.getString("collectstatus"));
		assertEquals(6L, done.getLong("group"));
		// The later call with status 2 changes the status and group but keeps the start time
		// stamped by the first call.
		assertEquals(started.getDate("starttime"), done.getDate("starttime"));
		// Exactly one row for this period and org shows the second call updated the record rather
		// than adding one.
		assertEquals(1, QueryServiceHelper.query("bcm_datacollect", "id",
				new QFilter[] { new QFilter("period", "=", 81453L), new QFilter("org", "=", 81203L) }).size());
		// Status 3 for org 81204, which has no record yet, leaves the start time empty.
		DataCollectUtil.setCaculateStatus('3', 81000, 81462, 81402, 81453, 81204, 3000000202L, 6);
		assertNull(record(81204L).getDate("starttime"));
	}

	private static DynamicObject record(long orgId) {
		return QueryServiceHelper.queryOne("bcm_datacollect", "collectstatus,starttime,group",
				new QFilter[] { new QFilter("period", "=", 81453L), new QFilter("org", "=", orgId) });
	}

	@Test
	void scopePeriodsGoToTheHookOfTheirForm() {
		List<String> seen = new ArrayList<>();
		DataCollectUtil.dealScopePeriodByCommonDim("1,3", () -> seen.add("none"), l -> seen.add("range" + l), p -> seen.add("one " + p));
		DataCollectUtil.dealScopePeriodByCommonDim("M_M02", () -> seen.add("none"), l -> seen.add("range" + l), p -> seen.add("one " + p));
		DataCollectUtil.dealScopePeriodByCommonDim("P1,", () -> seen.add("none"), l -> seen.add("range" + l), p -> seen.add("one " + p));
		DataCollectUtil.dealScopePeriodByCommonDim("1,2,3", () -> seen.add("none"), l -> seen.add("range" + l), p -> seen.add("one " + p));
		// "1,3" is two numbers, so it goes to the range hook as [1, 3]. "M_M02" and "P1," each go
		// whole to the single-period hook. "1,2,3" reaches the hook for no period.
		assertEquals(Arrays.asList("range[1, 3]", "one M_M02", "one P1,", "none"), seen);
	}

	@Test
	void errorMessagesKeepBusinessTextsAndSumUpOthers() {
		// A business exception gives back its own message unchanged.
		assertEquals("余额不足", DataCollectUtil.getErrorMsg(new KDBizException("余额不足")));
		String other = DataCollectUtil.getErrorMsg(new IllegalStateException("outer", new IllegalArgumentException("inner cause")));
		// For any other exception the text contains the cause's message.
		assertTrue(other.contains("inner cause"), other);
	}

	@Test
	void formulaListsComeFromTheRegistry() throws Exception {
		assertEquals(Arrays.asList("acct", "acctcf"), DataCollectUtil.getCanParamFloatFormulaNums());
		assertEquals(1, DataCollectUtil.getCanBatchFormulaNums().size());
		assertEquals("科目取数", DataCollectUtil.getCanParamFloatFormulas().get(0).getName());
	}
}
