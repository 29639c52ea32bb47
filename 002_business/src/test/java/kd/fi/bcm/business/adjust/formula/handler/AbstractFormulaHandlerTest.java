/*
 * Checks how calculation-line formulas are rewritten by function handlers. A local handler turns
 * SUMROW calls into sums, and the parse helper applies it to each call in a parsed formula,
 * innermost first. A shell run of the example script shows the same rewriting on its formula. A
 * formula that fails to parse comes back as a string expression holding the failure message, not
 * as a thrown exception.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.shell.Shell;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * The rewriting of calculation-line formulas by their function handlers (job C11).
 */
class AbstractFormulaHandlerTest {

	/** Replaces SUMROW(a, b, ...) by the parsed text of its arguments joined by "+". */
	private static final class SumRow extends AbstractFormulaHandler {

		@Override
		public Expression dealFormula(AdjustOperationContext ctx, Expression temp, CalcLine line) {
			StringBuilder sb = new StringBuilder();
			for (Expression p : ((FunctionExpr) temp).getParams()) {
				// A blank argument becomes "0" so the joined text stays a valid sum, and the "+"
				// goes before every argument but the first; SUMROW(A1, "", 2) gives "A1+0+2".
				sb.append(sb.length() == 0 ? "" : "+").append(isBlank(p) ? "0" : handelParam(p));
			}
			// The joined text is parsed again and walked, so any calls it still holds are handled
			// as well.
			return walkExpress(ctx, parseFormula(sb.toString()), line);
		}

		@Override
		public String getName() {
			// The lower-case name still picks up the upper-case SUMROW calls in the formulas
			// below.
			return "sumrow";
		}
	}

	@Test
	void theExampleRewritesItsAcctCalls() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Shell(new PrintStream(out, true, "UTF-8")).execute("js ../examples/adjustments/formula.js");
		assertTrue(out.toString("UTF-8").contains("->  =((120*0.5)+0)-ROUND(120,0)"), out.toString("UTF-8"));
	}

	@Test
	void handlersRewriteTheirCallsInnermostFirst() {
		AdjustFormulaParseHelper.register(new SumRow());
		CalcLine line = new CalcLine(1, null, Collections.emptyMap());
		Expression e = AdjustFormulaParseHelper.parseExpress(null,
				ExcelFormulaPaserHelper.parse("=-SUMROW(A1, \"\", SUMROW(2, 3)) & \"x\"\"y\""), line);
		// The inner SUMROW(2, 3) becomes 2+3 before the outer call joins its arguments, so the sum
		// nests as ((A1+0)+2)+3; the negation and the concatenation with its doubled quote are
		// kept as written.
		assertEquals("(-(((A1+0)+2)+3))&\"x\"\"y\"", e.toString());
		// A formula without a registered function comes back unchanged, with no "=" added in
		// front.
		assertEquals("IF(A1>=2,1,0)", AdjustFormulaParseHelper.parseExpress(null, ExcelFormulaPaserHelper.parse("IF(A1>=2,1,0)"), line).toString());
	}

	@Test
	void aFormulaThatDoesNotParseBecomesItsMessage() {
		Expression e = new SumRow().parseFormula("=SUMROW(1,");
		assertTrue(e instanceof StringExpr);
		// The message begins with the formula text, so it shows which formula failed.
		assertTrue(((StringExpr) e).getValue().startsWith("公式=SUMROW(1,解析失败，失败原因："), ((StringExpr) e).getValue());
	}
}
