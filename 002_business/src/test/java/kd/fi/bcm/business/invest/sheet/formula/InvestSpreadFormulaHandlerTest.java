/*
 * Checks how InvestSpreadFormulaHandler evaluates a work paper's cell formulas and how it copies
 * formulas into a new relation unit's column. Each test builds a fresh one-sheet SpreadManager
 * with paper(), fills cells through zero-based getCell(row, col), so column 1 is B and row 3 is
 * row 4. It then wraps the manager in a handler through handler() and asserts the resulting
 * values, failure marks or formulas.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * The rules of a work paper's formulas that fetching (btn_access) and a new relation unit rest on:
 * references worked out in order, failures that keep the cell's value, and the formulas a unit takes
 * from the one before it.
 */
class InvestSpreadFormulaHandlerTest {

	/**
	 * The sheet's startRow, startCol and inv_relation_count user objects are set here for the
	 * handler to read. A new manager per test keeps cells from one test out of the next.
	 */
	private static SpreadManager paper() {
		SpreadManager sm = new SpreadManager("P", null);
		Sheet sheet = sm.getBook().getSheet(0);
		sheet.putUserObject("startRow", 0);
		sheet.putUserObject("startCol", 0);
		sheet.putUserObject("inv_relation_count", 1);
		return sm;
	}

	private static InvestSpreadFormulaHandler handler(SpreadManager sm) {
		// The context takes model 60 and three further ids, then the sheet itself through
		// setSheet, so the handler built from it works on this same manager.
		InvestFormulaContext context = new InvestFormulaContext(60L, 6602L, 6402L, 6502L);
		context.setSheet(sm);
		return new InvestSpreadFormulaHandler(context);
	}

	@Test
	void formulasFollowTheirReferencesAndSumRanges() {
		SpreadManager sm = paper();
		Sheet sheet = sm.getBook().getSheet(0);
		// B4 (=B5*2) is set before the B5 it depends on, so 13 shows references are worked out
		// first. Trace: SUM(B6:B7) = 2.50 + "3" = 5.5, the text counting as a number; IF(2.5>1)
		// adds 1, so B5 = 6.5 and B4 = 13.
		sheet.getCell(3, 1).setFormula("=B5*2");
		sheet.getCell(4, 1).setFormula("=SUM(B6:B7)+IF(B6>1,1,0)");
		sheet.getCell(5, 1).setValue(new BigDecimal("2.50"));
		sheet.getCell(6, 1).setValue("3");
		handler(sm).calculateSpreadManagerFormulas(6702L, sm);
		assertEquals(new BigDecimal("6.5"), sheet.getCell(4, 1).getValue());
		assertEquals(new BigDecimal("13"), sheet.getCell(3, 1).getValue());
	}

	@Test
	void aFailingFormulaKeepsTheValueAndMarksTheCell() {
		SpreadManager sm = paper();
		Sheet sheet = sm.getBook().getSheet(0);
		// B5 divides by zero and keeps its stored 7; B6 and C6 refer to each other; B7 calls an
		// unknown function.
		sheet.getCell(4, 1).setFormula("=B6/0");
		sheet.getCell(4, 1).setValue(new BigDecimal("7"));
		sheet.getCell(5, 1).setFormula("=C6+1");
		sheet.getCell(5, 2).setFormula("=B6+1");
		sheet.getCell(6, 1).setFormula("=NOSUCH(1)");
		handler(sm).calculateSpreadManagerFormulas(6702L, sm);
		assertEquals(new BigDecimal("7"), sheet.getCell(4, 1).getValue());
		assertEquals("#DIV/0!", sheet.getCell(4, 1).getUserObject(InvestSpreadFormulaHandler.FORMULA_FAIL));
		// the circle is cut where it closes: C6 fails, B6 takes the value C6 keeps
		assertNotNull(sheet.getCell(5, 2).getUserObject(InvestSpreadFormulaHandler.FORMULA_FAIL));
		assertNotNull(sheet.getCell(6, 1).getUserObject(InvestSpreadFormulaHandler.FORMULA_FAIL));
	}

	@Test
	void aNewUnitTakesTheFormulasOfTheOneBeforeMovedToItsColumn() {
		SpreadManager sm = paper();
		Sheet sheet = sm.getBook().getSheet(0);
		// B6 mixes a relative reference, a fully absolute $A$1 and a row-absolute B$3; C6 holds
		// plain text.
		sheet.getCell(5, 1).setFormula("=B5*$A$1/B$3");
		sheet.getCell(5, 2).setValue("total");
		// Adding the unit at column 2 copies B's formulas into C with relative columns moved by
		// one, leaving $A$1 fixed. C$3 shifts because only its row is absolute. The old C6 text
		// moves on to D6, and C5 stays empty because B5 had no formula.
		handler(sm).addEndRowOrCol(2, 0, 0);
		assertEquals("=C5*$A$1/C$3", sheet.getCell(5, 2).getFormula());
		assertEquals("total", sheet.getCell(5, 3).getValue());
		assertNull(sheet.getCell(4, 2).getFormula());
	}
}
