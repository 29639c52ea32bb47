package kd.fi.bcm.business.chkcheck.serviceHelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;

/**
 * Services of the formulas of checks and business rules.
 */
public class ChkCheckServiceHelper {

	private ChkCheckServiceHelper() {
	}

	/** The function calls of a formula, pooled by name; a formula that does not parse is refused. */
	public static FormulaPoolManager getPoolMng(String formula) {
		try {
			return new FormulaPoolManager(formula);
		} catch (IllegalArgumentException e) {
			throw new KDBizException(String.format(ResManager.loadKDString("公式格式错误：%s", "ChkCheckServiceHelper_0",
					"fi-bcm-business"), e.getMessage()));
		}
	}
}
