/*
 * Tests BizRuleFunctionV, which checks a v() formula and turns it into the quoted string a logic
 * script runs. It splices getRate calls in as live code and rewrites if() as a ternary. A bad
 * formula throws KDBizException with a fixed message.
 */
package kd.fi.bcm.business.bizrule.logicconfig.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.shell.Shell;

/**
 * The scripts of the v() formulas of a calculation logic (B2) and the checks of the formulas.
 */
class BizRuleFunctionVTest {

	/**
	 * The same text is passed as both constructor arguments, so the result depends on the formula
	 * alone.
	 */
	private static String script(String formula) {
		return new BizRuleFunctionV(formula, formula).generateFunctionScript();
	}

	private static String refusal(String formula) {
		return assertThrows(KDBizException.class, () -> script(formula)).getMessage();
	}

	@Test
	void exampleFormulasTurnIntoScripts() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Runs the example script through the shell. The assertions only look for fragments of its
		// printed output, including the refusal of a formula whose target is not a v().
		new Shell(new PrintStream(out, true, "UTF-8")).execute("js ../examples/bizrules/vformula.js");
		String text = out.toString("UTF-8");
		assertTrue(text.contains("= \"v('A@A100')=v('A@A101')+v('A@A102')\""), text);
		assertTrue(text.contains("\"v('A@A500')=v('A@A300')*\"+getRate(\"ctx.E.EC\",\"ctx.C.number\",\"ClosingRate\",\"RateCommon\")"), text);
		assertTrue(text.contains("refused: 目标函数必须是V公式。"), text);
	}

	@Test
	void ifBecomesAConditionalWithItsComparison() {
		// if(c,a,b) becomes (c ? a : b), and a single = in the comparison is written as ==. A
		// condition that is not a comparison is refused, and so is an if with only two arguments.
		assertEquals("\"v('A@A1')=(v('A@A2')>=0 ? v('A@A2') : 0)\"", script("v('A@A1')=if(v('A@A2')>=0,v('A@A2'),0)"));
		assertEquals("\"v('A@A1')=(v('A@A2')==1 ? 1 : 2)\"", script("v('A@A1')=if(v('A@A2')=1,1,2)"));
		assertEquals("if函数必须是逻辑表达式", refusal("v('A@A1')=if(v('A@A2')+1,1,2)"));
		assertEquals("公式格式错误。请检查if函数。", refusal("v('A@A1')=if(v('A@A2')>1,1)"));
	}

	@Test
	void anOperatorBetweenTwoRatesStaysInTheFormula() {
		assertEquals("\"v('A@A1')=\"+getRate(\"a\",\"b\",\"ClosingRate\",\"RateCommon\")+\"-\"+getRate(\"a\",\"b\",\"AvgRate\",\"RateCommon\")",
				script("v('A@A1')=getRate(\"a\",\"b\",\"ClosingRate\",\"RateCommon\")-getRate(\"a\",\"b\",\"AvgRate\",\"RateCommon\")"));
	}

	@Test
	void malformedFormulasAreRefused() {
		assertEquals("公式格式错误。请检查左右等式。", refusal("v('A@A1')"));
		assertEquals("公式格式错误。请检查左右等式。", refusal("v('A@A1')=2v('A@A2')"));
		assertEquals("缺少(与之匹配的符号)。", refusal("v('A@A1')=v('A@A2'"));
		// round takes a digit count: 100 is refused with the same message as a missing right side,
		// while 2 passes through unchanged.
		assertEquals("公式格式错误。请检查左右等式。", refusal("v('A@A1')=round(v('A@A2'),100)"));
		assertEquals("\"v('A@A1')=round(v('A@A2'),2)\"", script("v('A@A1')=round(v('A@A2'),2)"));
	}
}
