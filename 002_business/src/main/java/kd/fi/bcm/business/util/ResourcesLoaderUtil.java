package kd.fi.bcm.business.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;

/**
 * Reads the application's registered resources: the data-fetching formulas by number.
 */
public final class ResourcesLoaderUtil {

	private ResourcesLoaderUtil() {
	}

	/**
	 * The registered formula of the number (any case), with its link method; a number that is not
	 * registered is refused.
	 */
	public static Formula getFormulaByNumber(String number) {
		JSONObject f = FormulaConfig.getInstance().getFormula(number);
		// An unregistered number stops here instead of giving a Formula with a null number and
		// name.
		if (f == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("公式 %s 未注册。", "ResourcesLoaderUtil_0",
					"fi-bcm-business", new Object[0]), number));
		}
		Map<String, String> linkMethod = new LinkedHashMap<>();
		JSONObject lm = f.getJSONObject("linkMethod");
		if (lm != null) {
			// Keys keep their JSON order and values become their text; a null value stays null,
			// not "null".
			lm.forEach((k, v) -> linkMethod.put(k, v == null ? null : v.toString()));
		}
		// The number is the registered one, so its case may differ from the number asked for.
		return new Formula(f.getString("number"), f.getString("name"), linkMethod);
	}
}
