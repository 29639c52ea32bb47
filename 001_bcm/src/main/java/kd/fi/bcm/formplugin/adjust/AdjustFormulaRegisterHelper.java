package kd.fi.bcm.formplugin.adjust;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The custom formulas an adjustment sheet registers in its spread control, so that the browser
 * takes them as functions: the fetch formulas registered for the application (FormulaConfig) and
 * the balance line BN of adjustment templates.
 */
public final class AdjustFormulaRegisterHelper {

	private AdjustFormulaRegisterHelper() {
	}

	/**
	 * The formulas to register for a sheet of the model: for each its function name (upper case),
	 * its text and the number of the model it fetches in.
	 */
	public static List<Map<String, Object>> getRegisterFormulaList(long modelId) {
		// The model number is looked up once and put on every formula.
		String modelNumber = MemberReader.findModelNumberById(modelId);
		List<Map<String, Object>> formulas = new ArrayList<>();
		for (Map<String, String> f : FormulaConfig.getInstance().getFormulaList()) {
			formulas.add(register(f.get("number"), f.get("name"), modelNumber));
		}
		// The balance line BN is registered last, after the configured formulas.
		formulas.add(register("bn", ResManager.loadKDString("余额平衡行", "AdjustFormulaRegisterHelper_0",
				"fi-bcm-formplugin"), modelNumber));
		return formulas;
	}

	private static Map<String, Object> register(String number, String text, String modelNumber) {
		Map<String, Object> f = new LinkedHashMap<>();
		// Locale.ENGLISH keeps upper-casing the same on every default locale; under Turkish, "i"
		// would become a dotted capital.
		f.put("name", number.toUpperCase(Locale.ENGLISH));
		f.put("description", text);
		f.put("model", modelNumber);
		return f;
	}
}
