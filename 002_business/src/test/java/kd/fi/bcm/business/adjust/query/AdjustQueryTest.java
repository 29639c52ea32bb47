/*
 * Checks the adjustment queries and the formatting of list cells on the example model and
 * adjustments loaded once. Queries run both through the shell's call command and directly on
 * AdjustQueryServiceHelper. format() has PackDataModel format the row first and then asks for one
 * column's display value through a PackageDataEvent.
 */
package kd.fi.bcm.business.adjust.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DecimalColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.scheme.SchemeContext;

/**
 * Adjustment queries and the list's cells (job C6) as the shell runs them on the example's model MA.
 */
class AdjustQueryTest {

	private static final String EXAMPLES = "../examples/";

	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "adjustments/model.sql", "sql " + EXAMPLES + "adjustments/adjust.sql");
	}

	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	@Test
	void adjustmentsAreFoundByTheOrgTheyBelongTo() throws Exception {
		// The call passes its arguments as text: model, scenario, year, period, the org ids as a
		// list and null as the last argument.
		String out = run("call kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper.queryAdjustIdsGroupByBelongOrg"
				+ " 30 31902 32002 32102 [31102,31103] null");
		// Adjustment ids are grouped under the id of the org they belong to.
		assertTrue(out.contains("= {31102:[34001,34007,34008],31103:[34002,34004]}"), out);
		// the processes kept on the parent relation belong to the adjustment's org, the others to the row's
		assertEquals(new HashSet<>(Arrays.asList("E01", "E02", "G01")),
				AdjustQueryServiceHelper.queryAdjustExistOrgSet(30L, 31902L, 32002L, 32102L, null, null));
		// Limiting the query to org 31104 leaves 34003 only.
		assertEquals(Collections.singleton(34003L), AdjustQueryServiceHelper.queryAdjustIds(30L, 31902L, 32002L, 32102L,
				Collections.singleton(31104L), null));
		// An extra filter on the process number keeps only the EJE adjustments.
		Set<Long> eje = AdjustQueryServiceHelper.queryAdjustIds(30L, 31902L, 32002L, 32102L, null,
				Collections.singletonList(new QFilter("process.number", "=", "EJE")));
		assertEquals(new HashSet<>(Arrays.asList(34001L, 34007L, 34008L)), eje);
	}

	private static Object format(PackDataModel model, DynamicObject row, ColumnDesc column, Object value) {
		// The row is formatted before the event is built, so the model already holds that row's
		// data when the column is asked for.
		model.formatRow(row);
		PackageDataEvent e = new PackageDataEvent(column, row, value);
		model.getFormatValue(e);
		return e.getFormatValue();
	}

	@Test
	void listCellsShowNumbersWithNamesAmountsAndBusinessTypes() throws Exception {
		// The example script prints each data row as number and name pairs joined by " | ".
		assertTrue(run("js " + EXAMPLES + "adjustments/packdata.js").contains("A001 | 存货未实现利润 | G01 | 华东集团 | E01 | 上海公司 | 1001 | 货币资金 | 100.00 | "));
		PackDataModel model = new PackDataModel(new SchemeContext(30L));
		Map<Object, DynamicObject> rows = new java.util.HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "id,adjust.entity,process.number,entity,account",
				new QFilter("id", "in", Arrays.asList(34101L, 34201L)).toArray())) {
			rows.put(row.get("id"), row);
		}
		DynamicObject eje = rows.get(34101L);
		DynamicObject radj = rows.get(34201L);
		// An EJE row shows its merge org as number and name, while the RAdj row's merge cell stays
		// empty even when it is given a value.
		assertEquals("G01 | 华东集团", format(model, eje, new BaseDataColumnDesc("merge.number"), null));
		assertNull(format(model, radj, new BaseDataColumnDesc("merge.number"), "x"));
		assertEquals("6001 | 营业收入", format(model, radj, new BaseDataColumnDesc("account.number"), null));
		// Debit is shown with a thousands separator and two decimals, a zero credit is shown
		// empty, and the rate keeps its raw value.
		assertEquals("1,234.50", format(model, radj, new DecimalColumnDesc("debit"), new BigDecimal("1234.5")));
		assertNull(format(model, radj, new DecimalColumnDesc("credit"), BigDecimal.ZERO));
		assertEquals(new BigDecimal("3"), format(model, radj, new DecimalColumnDesc("rate"), new BigDecimal("3")));
		// BT09 comes back as given, while BT01 is replaced by its name.
		assertEquals("BT09", format(model, radj, new BaseDataColumnDesc("adjust.bussnesstype"), "BT09"));
		assertEquals("内部往来抵销", format(model, radj, new BaseDataColumnDesc("adjust.bussnesstype"), "BT01"));
	}
}
