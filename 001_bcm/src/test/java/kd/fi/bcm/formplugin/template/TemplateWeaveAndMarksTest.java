/*
 * Drives the template jobs through the shell and checks what it printed. Each `run` feeds command
 * lines to a new Shell whose UTF-8 output is collected and returned as text. `loadTemplate` runs
 * once before any test: it loads the SQL data and runs the task scripts, passing R1 and R2 to
 * `one.js` and `two.js`. The weave tests then open the page with a selected cell, set its fields
 * and click save or clear. The marks tests run a script, or call MarkSpecialCell directly on a
 * SpreadManager and FormView and read back the queued client actions.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.shell.Shell;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * The template jobs (K3) as the shell runs them: a cell's weave info on the example's work-paper
 * template WP01 (B2 UNIT(万元), C3 CURRENCY( 人民币 )), and the special-cell marks of a sheet.
 */
class TemplateWeaveAndMarksTest {

	private static final String EXAMPLES = "../examples/";
	/**
	 * Ends in a space so that the selection arguments can be appended directly.
	 */
	private static final String WEAVE = "open bcm_templateweaveinfo kd.fi.bcm.formplugin.template.TemplateWeaveInfoPlugin templateId=9901 ";

	@BeforeAll
	static void loadTemplate() throws Exception {
		run("sql " + EXAMPLES + "dimension/model.sql", "sql " + EXAMPLES + "tasks/data.sql", "js " + EXAMPLES + "tasks/weave.js",
				"js " + EXAMPLES + "tasks/one.js R1", "js " + EXAMPLES + "tasks/two.js R2");
	}

	/**
	 * Returns only what this call's lines printed, since each call makes a new Shell and buffer.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on and the charset matches the decoding in the return line, so Chinese text
		// in the output survives the round trip.
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	@Test
	void weaveInfoReadsTheCellsUnitAndReturnsTheNewFormula() throws Exception {
		// The page is shown before the fields are set, so the first assertion sees the values read
		// from the cell, and the save then reflects the new field and text.
		String out = run(WEAVE + "selectrow=$R1 selectcol=$R1", "show", "set weavefield \"2\"", "set weavetext 2024年",
				"click baritemsave");
		// R1 is B2 `UNIT(万元)`, so on show the field reads 1 and the text 万元.
		assertTrue(out.contains("weavefield = 1") && out.contains("weavetext = 万元"), out);
		assertTrue(out.contains("returned: [DATE(2024年), 2024年]"), out);
	}

	@Test
	void weaveInfoTakesTheLongerCurrencyPrefixAndDefaultsToTheUnit() throws Exception {
		// C3 is `CURRENCY( 人民币 )`, which the page shows as field 3 with the text trimmed.
		String currency = run(WEAVE + "selectrow=$R2 selectcol=$R2", "show", "close");
		assertTrue(currency.contains("weavefield = 3") && currency.contains("weavetext = 人民币"), currency);
		// A row of R1 with a column of R2 shows field 1 with no text, and clearing returns two
		// nulls.
		String empty = run(WEAVE + "selectrow=$R1 selectcol=$R2", "show", "click baritemclear");
		assertTrue(empty.contains("weavefield = 1") && empty.contains("weavetext = null"), empty);
		assertTrue(empty.contains("returned: [null, null]"), empty);
		// an empty text field reads as "": saved as the unit with no text
		assertTrue(run(WEAVE + "selectrow=$R1 selectcol=$R2", "click baritemsave").contains("returned: [UNIT(), ]"));
	}

	@Test
	void marksAreDrawnClearedAndRedrawnOnALayoutChange() throws Exception {
		String out = run("js " + EXAMPLES + "tasks/mark.js");
		// the floating area's corners, the extension area's corners, head names and tags, the sequence entity
		assertTrue(out.contains("spreadap.setCellTag[[{st=true, r=2, c=0, pos=[0]}]]"), out);
		assertTrue(out.contains("spreadap.setCellTag[[{st=true, r=4, c=3, pos=[2]}]]"), out);
		assertTrue(out.contains("spreadap.updateValue[[{r=1, v=数量, c=5}, {r=1, v=单价, c=6}]]"), out);
		assertTrue(out.contains("spreadap.updateValue[[{r=1, v=bcm_rptadjust, c=9}]]"), out);
		// cleared: the head cells show their own values again; the moved sequence area marked anew
		assertTrue(out.contains("spreadap.updateValue[[{r=1, v=null, c=5}, {r=1, v=单价(元), c=6}]]"), out);
		assertTrue(out.contains("spreadap.updateValue[[{r=3, v=bcm_rptadjust, c=9}]]"), out);
		// The `st=false` tags clear the tags at the old corners after the layout change.
		assertTrue(out.contains("spreadap.setCellTag[[{st=false, r=2, c=0, pos=[0]}, {st=false, r=2, c=3, pos=[2]}]]"), out);
		assertTrue(out.contains("snapshot kept: false"), out);
	}

	@Test
	void areasExtendingRowsGetOnlyTheirCornersAndOtherObjectsAreRefused() {
		SpreadManager sm = new SpreadManager("Sheet1", null);
		PositionInfo rows = new PositionInfo("B2:C9");
		rows.setExtendInfo(new PositionInfo.ExtendInfo(false));
		sm.getAreaManager().getPostionInfoSet().add(rows);
		FormShowParameter p = new FormShowParameter();
		p.setFormId("bcm_templateedit");
		FormView view = FormView.open(p, new java.util.ArrayList<>(), null);
		MarkSpecialCell.dealSpecialCells(10L, view, sm, "spreadap", true);
		// The corners of B2:C9 are counted from zero: B2 gives r=1, c=1 and C9 gives r=8, c=2.
		assertEquals("[spreadap.setCellTag[[{st=true, r=1, c=1, pos=[0]}]], spreadap.setCellTag[[{st=true, r=8, c=2, pos=[2]}]]]",
				view.getClientActions().toString());
		// A plain String is neither a PositionInfo nor a BasePointInfo, so the call throws a
		// KDBizException.
		KDBizException e = assertThrows(KDBizException.class, () -> MarkSpecialCell.markSpecialCells("B2", true, view, "spreadap"));
		assertTrue(e.getMessage().startsWith("请传入PositionInfo或者BasePointInfo类型"), e.getMessage());
	}
}
