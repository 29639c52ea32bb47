/*
 * Tests that ChkFormulaServiceHelper.parseXdmFormula finds the X(...) call in a formula and
 * returns the settings kept in it. Those settings deserialize back to a CommonFormulaModel whose
 * members resolve against the loaded model.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.shell.Shell;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The extension-model fetch X(...) of a calculation logic (B3): the settings it keeps are read back
 * when its dialog opens again, the members it reads resolved in the model RM01.
 */
class ChkFormulaServiceHelperTest {

	@BeforeAll
	static void loadModel() throws Exception {
		new Shell(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")).execute("sql ../examples/rules/model.sql");
	}

	@Test
	void settingsKeptInAnExtensionFetchAreReadBack() {
		Map<String, Object> conditions = new HashMap<>();
		conditions.put("extendsmodel", "XM01");
		Map<String, String> dims = new HashMap<>();
		dims.put("Year", "FY2021");
		dims.put("Period", "M_M99");
		String kept = ObjectSerialUtil.toByteSerialized(new CommonFormulaModel(conditions, dims));
		// The settings go in as the third quoted argument, with extra spaces and arithmetic around
		// the call, so the parser has to find it.
		String formula = " - X( 'XM01', \"amount\", \"" + kept + "\" ) * 2";
		CommonFormulaModel model = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(ChkFormulaServiceHelper.parseXdmFormula(formula));
		assertEquals("XM01", model.getCondition("extendsmodel"));
		// Year FY2021 resolves to an id in RM01. M_M99 does not resolve and Scenario was never
		// set, so both give null. A formula without X(...) also gives null.
		assertEquals(Long.valueOf(9403L), model.getDimId("RM01", "Year"));
		assertNull(model.getDimId("RM01", "Period"));
		assertNull(model.getDimId("RM01", "Scenario"));
		assertNull(ChkFormulaServiceHelper.parseXdmFormula("v('A@A100')"));
	}
}
