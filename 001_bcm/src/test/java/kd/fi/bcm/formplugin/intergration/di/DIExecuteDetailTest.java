/*
 * Drives the execution detail form and its filter page through one shell per Session, then checks
 * the printed tables and tips and the rows the plugins write. openContext fills the filter page
 * and returns focus to the detail form, which every execution test needs before it clicks. Within
 * a test all steps share one session, so each click acts on what the earlier steps left. Tests
 * also share the database; the busy-record test restores the status and scheme flags it changes.
 */
package kd.fi.bcm.formplugin.intergration.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The data-integration execution jobs (I1, I2) as the shell runs them on the example's model DI1
 * and scheme S1, and the checks they rest on.
 */
class DIExecuteDetailTest {

	private static final String EXAMPLES = "../examples/";

	/** A shell and what it printed. */
	private static final class Session {
		/**
		 * Kept for the session's whole life, so one shell with its open forms serves every run
		 * call.
		 */
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final Shell shell = new Shell(new PrintStream(out, true));

		String run(String... lines) {
			// Cleared on each call so run returns only what this call's lines printed, while the
			// shell keeps its forms.
			out.reset();
			for (String line : lines) {
				shell.execute(line);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	@BeforeAll
	static void loadModel() {
		// Loaded once for all tests, which later add to and read these rows.
		new Session().run("sql " + EXAMPLES + "integration/model.sql", "sql " + EXAMPLES + "integration/schemes.sql",
				"sql " + EXAMPLES + "integration/more.sql");
	}

	/** Opens the execution detail and chooses S1's context for the org and period on its filter page. */
	private static Session openContext(long org, long period) {
		Session s = new Session();
		// The detail form opens first and the filter page over it. The set lines go to the filter
		// page, and the final focus hands commands back to the detail form.
		s.run("open di_executdetail kd.fi.bcm.formplugin.intergration.di.DIExecuteDetailPlugin",
				"open di_executefilter kd.fi.bcm.formplugin.intergration.di.DIExecuteFilterPlugin", "set model 60",
				"set scheme 7201", "set scenario 6502", "set year 6302", "set period " + period, "set cslscheme 6001",
				"set currency 6602", "set entity " + org, "focus di_executdetail");
		return s;
	}

	@Test
	void executionImportsConvertsExportsAndLinksBack() {
		Session s = openContext(6103, 6402);
		// Importing org 6103 for period 6402 yields five detail rows, one of them account 1002 in
		// RMB for 50 from 建行.
		String imported = s.run("click btn_import", "show");
		assertTrue(imported.contains("entry entryentity (5 rows)"), imported);
		assertTrue(imported.contains("| C01 | 1002 | RMB | 2020 | 01 | 50.00000000000000000000 | 建行 | 导入"), imported);
		// Adds facct as a search field with value 1002; the detail then keeps the two rows whose
		// account contains 1002, and the printed like filter shows how.
		String searched = s.run("focus di_executefilter", "set mulcombofield facct", "click btn_add", "set facct \"1002\"",
				"click btn_search", "focus di_executdetail", "show");
		assertTrue(searched.contains("searchFilter =  and facct like '%1002%'"), searched);
		assertTrue(searched.contains("entry entryentity (2 rows)"), searched);
		// Conversion finds no member mapping for source account 8888, so that row is marked
		// unmapped and failed.
		String converted = s.run("click btn_turn", "show");
		assertTrue(converted.contains("| C01 | 8888 | RMB | 2020 | 01 | E01 |  | EC | FY2020 | M_M01 | Actual | EndBalance"
				+ " | 10.00000000000000000000 | 未映射 | 未找到成员映射 | 失败"), converted);
		// Selecting row 0 and looking it up opens the mapping detail form.
		String looked = s.run("click entryentity 0", "click btn_look", "show");
		assertTrue(looked.contains("shown form: FormShowParameter{formId=di_mappingdetail"), looked);
		// After the export, the cube DI1 line prints the cube's cells so the written value can be
		// checked.
		String exported = s.run("click btn_export", "cube DI1", "show");
		// 250 is the sum of the two imported 1002 rows, 200 and 50, which the links below show,
		// written to E01/1002/EC for M_M01 of FY2020.
		assertTrue(exported.contains("Account:1002,ChangeType:EndBalance,Currency:EC,Entity:E01,Period:M_M01,Scenario:Actual,"
				+ "Year:FY2020 | FMONEY=250"), exported);
		// A total row to Assets for 30 is kept out of the export because its target is not a
		// detail member.
		assertTrue(exported.contains("| Assets | EC | FY2020 | M_M01 | Actual | EndBalance | 30.00000000000000000000 | 合计 | "
				+ "目标成员非明细成员 | 否"), exported);
		// Linking from exported row 1 goes back to its two converted rows, one of them 200 from
		// 工行.
		String toConverted = s.run("click entryentity 1", "click btn_link", "show");
		assertTrue(toConverted.contains("entry entryentity (2 rows)"), toConverted);
		assertTrue(toConverted.contains("| 200.00000000000000000000 | 工行 |"), toConverted);
		// Linking again from converted row 1 goes back to its single imported row, the 50 from 建行.
		String toImported = s.run("click entryentity 1", "click btn_link", "show");
		assertTrue(toImported.contains("entry entryentity (1 rows)"), toImported);
		assertTrue(toImported.contains("| C01 | 1002 | RMB | 2020 | 01 | 50.00000000000000000000 | 建行 | 导入"), toImported);
		// With two rows a page, page 3 shows a single row, the 8888 one.
		String paged = s.run("click entryentity pagerows 2", "click entryentity page 3", "show");
		assertTrue(paged.contains("entry entryentity (1 rows)"), paged);
		assertTrue(paged.contains("| C01 | 8888 | RMB |"), paged);
		// The steps above leave three collect-log rows for org 6103.
		assertEquals(3, QueryServiceHelper.query("di_isschemecollectlog", "id", new QFilter("org", "=", 6103L).toArray()).size());
	}

	@Test
	void contextRefusesOrgsNotAssignedAndMembersNotMapped() {
		// Org 6102 is not assigned to S1, and year 6303 has no member mapping; each refusal shows
		// a tip and clears the field it rejects.
		Session s = openContext(6102, 6402);
		String out = s.run("focus di_executefilter", "set year 6303", "show");
		assertTrue(out.contains("tip: 集团未分配给当前方案。"), out);
		assertTrue(out.contains("tip: 本年未查询到成员映射。"), out);
		assertTrue(out.contains("  year = null"), out);
		assertTrue(out.contains("  entity = null"), out);
	}

	@Test
	void busyRecordAndDisabledSchemeTakeNoImport() {
		Session s = openContext(6104, 6403);
		// The execution record of org 6104 and period 6403 comes from the example data. It gets
		// collect status '2', which the expected tip reports as queued or running.
		DynamicObject record = QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "id",
				new QFilter("org", "=", 6104L).and("period", "=", 6403L).toArray());
		DB.execute(null, "update t_bcm_isschemeexecuterec set fcollectstatus = '2' where fid = ?",
				new Object[]{record.getLong("id")});
		String busy = s.run("click btn_import", "show");
		assertTrue(busy.contains("tip: 当前记录正在排队或执行，不能操作。"), busy);
		// Set back to '0' first, so that only the disabled scheme blocks the conversion.
		DB.execute(null, "update t_bcm_isschemeexecuterec set fcollectstatus = '0' where fid = ?",
				new Object[]{record.getLong("id")});
		// Scheme 7201, S1, gets status '0', which the expected tip reports as disabled. The
		// finally block sets it back to '1' so later tests see it enabled.
		DB.execute(null, "update t_bcm_isscheme set fstatus = '0' where fid = 7201");
		try {
			String disabled = s.run("click btn_turn", "show");
			assertTrue(disabled.contains("tip: 当前方案已禁用，不能操作。"), disabled);
		} finally {
			DB.execute(null, "update t_bcm_isscheme set fstatus = '1' where fid = 7201");
		}
	}

	@Test
	void selectionIsKeptAndRestored() {
		// The first session chooses the context. A second, fresh session then opens the forms and
		// shows that the choice was restored from storage.
		openContext(6103, 6402);
		String out = new Session().run("open di_executdetail kd.fi.bcm.formplugin.intergration.di.DIExecuteDetailPlugin",
				"open di_executefilter kd.fi.bcm.formplugin.intergration.di.DIExecuteFilterPlugin", "show");
		assertTrue(out.contains("  scheme = 7201 S1"), out);
		assertTrue(out.contains("  entity = 6103 E01"), out);
		assertTrue(out.contains("  period = 6402 M_M01"), out);
		// The stored choice for model 60 keeps the scheme in config and the scenario in its own
		// field.
		DynamicObject kept = QueryServiceHelper.queryOne("bcm_userselect", "config,scenario",
				new QFilter("model", "=", 60L).toArray());
		assertEquals("{\"scheme\":\"7201\"}", kept.getString("config"));
		assertEquals(6502L, kept.getLong("scenario"));
	}

	@Test
	void specialSheetNeedsTargetAndSourceOnEveryRow() {
		Session s = new Session();
		// Cell rows are zero-based and the messages one-based; column 0 holds the target, column 4
		// the source and column 3 the weight. Row index 4 first has only a source, which gives the
		// row-5 error. Row index 5 then has only a target, which gives the row-6 error. The third
		// save succeeds.
		String out = s.run("open di_membermapping kd.fi.bcm.formplugin.intergration.di.DIMemberMappingPlugin dimmapid=7508",
				"click spreadap updateValue [{\"r\":3,\"c\":0,\"v\":\"1122\"},{\"r\":3,\"c\":3,\"v\":\"2\"},{\"r\":3,\"c\":4,\"v\":\"6611\"},{\"r\":4,\"c\":4,\"v\":\"6610\"}]",
				"click btn_save", "click spreadap updateValue [{\"r\":4,\"c\":0,\"v\":\"1001\"},{\"r\":5,\"c\":0,\"v\":\"1002\"}]",
				"click btn_save", "click spreadap updateValue [{\"r\":5,\"c\":4,\"v\":\"6612\"}]",
				"click btn_save", "show");
		// The sheet header is drawn by one batch of client calls; the first spans two cells of row
		// 0 under the target-system label.
		assertTrue(out.contains("client: spreadap.batchInvoke[[{method=setSpan, args={r=0, c=0, rc=1, cc=2}}, "
				+ "{method=updateValue, args={r=0, c=0, v=目标系统}}"), out);
		assertTrue(out.contains("error: 请填写第5行目标成员。"), out);
		assertTrue(out.contains("error: 请填写第6行源成员。"), out);
		assertTrue(out.contains("success: 保存成功。"), out);
		// Four member mappings exist for 7508 after the successful save.
		assertEquals(4, QueryServiceHelper.query("bcm_ismembermap", "id", new QFilter("dimmap", "=", 7508L).toArray()).size());
		DynamicObject weighted = QueryServiceHelper.queryOne("bcm_ismembermap", "weight",
				new QFilter("dimmap", "=", 7508L).and("srcnumber", "=", "6611").toArray());
		// The row with source 6611 carries weight 2, compared by value so the scale does not
		// matter.
		assertEquals(0, weighted.getBigDecimal("weight").compareTo(new BigDecimal("2")));
	}
}
