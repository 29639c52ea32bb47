package kd.fi.bcm.business.formula.register;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * The services of the external formulas: a formula registered in FormulaConfig with a "service"
 * object is computed by that service of another application.
 */
public final class ExternalFormulaLoader {

	private static final ExternalFormulaLoader INSTANCE = new ExternalFormulaLoader();

	private ExternalFormulaLoader() {
	}

	public static ExternalFormulaLoader getInstance() {
		return INSTANCE;
	}

	/** The service of the formula (any case); a formula that is no external one is refused. */
	public ExternalFormulaServiceConfig getFormulaServiceConfig(String formulaName) {
		// FormulaConfig finds the number in any case. An unknown formula and one without a
		// "service" object get the same refusal.
		JSONObject f = FormulaConfig.getInstance().getFormula(formulaName);
		JSONObject s = f == null ? null : f.getJSONObject("service");
		if (s == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("公式 %s 不是外部取数公式。", "ExternalFormulaLoader_0",
					"fi-bcm-business", new Object[0]), formulaName));
		}
		// A new config is built on each call from the registration; absent keys leave their fields
		// null.
		ExternalFormulaServiceConfig config = new ExternalFormulaServiceConfig();
		config.setCloudId(s.getString("cloudId"));
		config.setAppId(s.getString("appId"));
		config.setService(s.getString("service"));
		config.setMethod(s.getString("method"));
		config.setBatchMethod(s.getString("batchMethod"));
		config.setClazzPath(s.getString("clazzPath"));
		return config;
	}
}
