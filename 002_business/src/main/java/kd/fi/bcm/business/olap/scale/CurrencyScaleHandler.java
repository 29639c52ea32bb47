package kd.fi.bcm.business.olap.scale;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The decimal places amounts are kept with: those set on accounts of a model (an account's own
 * scale overrides its currency's), and the rounding of an amount to a scale (half up).
 */
public final class CurrencyScaleHandler {

	private CurrencyScaleHandler() {
	}

	/** The accounts of the model that have a scale of their own: account number to decimal places. */
	public static Map<String, Integer> getAccountScale(long modelId) {
		Map<String, Integer> scales = new HashMap<>();
		for (DynamicObject acc : QueryServiceHelper.query("bcm_accountmembertree", "number,scale",
				new QFilter("model", "=", modelId).and("scale", ">=", 0).toArray())) {
			scales.put(acc.getString("number"), acc.getInt("scale"));
		}
		return scales;
	}

	/** The amount rounded half up to the decimal places. */
	public static BigDecimal handleByScaleEnum(BigDecimal value, int scale) {
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}
}
