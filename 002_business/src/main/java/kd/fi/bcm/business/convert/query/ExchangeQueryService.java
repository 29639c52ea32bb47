package kd.fi.bcm.business.convert.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * How an org's data is converted to other currencies: its rate settings (bcm_orgrate), for a
 * scenario or for every scenario (scenario 0): the rate plan its conversion takes rates from and
 * whether its data is converted automatically (into its parent's currency). An org without a
 * setting takes the nearest one of the orgs above it.
 */
public class ExchangeQueryService {

	private ExchangeQueryService() {
	}

	/**
	 * The org's rate settings in the scenario: "rateplan" (the rate plan's id, 0 when none is set)
	 * and "isautoconvert". The settings hold for every year and period.
	 */
	public static Map<String, Object> queryOrgRate(Long modelId, Long orgId, Long sceneId, Long yearId, Long periodId) {
		Map<String, Object> rate = new HashMap<>(4);
		rate.put("rateplan", 0L);
		rate.put("isautoconvert", Boolean.FALSE);
		// A null org skips the walk and returns the defaults.
		long org = orgId == null ? 0L : orgId;
		while (org != 0L) {
			// On each level, the scenario's own setting is tried first, then the setting for every
			// scenario (0), before moving up to the parent.
			DynamicObject setting = setting(modelId, org, sceneId == null ? 0L : sceneId);
			if (setting == null) {
				setting = setting(modelId, org, 0L);
			}
			if (setting != null) {
				// The first org up the tree with a setting decides both values, even when its rate
				// plan is 0.
				rate.put("rateplan", setting.getLong("rateplan"));
				rate.put("isautoconvert", setting.getBoolean("isautoconvert"));
				break;
			}
			DynamicObject node = QueryServiceHelper.queryOne("bcm_entitymembertree", "parent",
					new QFBuilder("id", "=", org).toArray());
			// A parent of 0, or a node that is not found, ends the walk with the defaults.
			org = node == null ? 0L : node.getLong("parent");
		}
		return rate;
	}

	/**
	 * The rates of the org's rate plan (see queryOrgRate) for converting the source currency into
	 * the target one in the scenario (else the plan's rows of every scenario, scene 0), year and
	 * period: the pair's own row (amounts multiplied), else the reverse pair's row (amounts
	 * divided); a rate of 0 is none. When the org has no plan or the plan no such row, the rates
	 * are none (null) and the caller tells which rate it missed.
	 */
	public static RateModel queryExchange(Long modelId, Long sceneId, Long yearId, Long periodId, Long orgId, String source, String target) {
		long plan = (Long) queryOrgRate(modelId, orgId, sceneId, yearId, periodId).get("rateplan");
		if (plan == 0L) {
			return new RateModel(null, null, true);
		}
		// The order is: the scenario's own pair, its reverse pair, then the same two for scenario
		// 0. So the scenario's reverse row wins over scenario 0's own row.
		for (long scene : new long[] { sceneId == null ? 0L : sceneId, 0L }) {
			for (boolean multiply : new boolean[] { true, false }) {
				DynamicObject row = QueryServiceHelper.queryOne("bcm_exchagerate", "average,periodend", new QFBuilder("model", "=", modelId)
						.add("entity", "=", plan).add("scene", "=", scene).add("fy", "=", yearId).add("period", "=", periodId)
						.add("source.number", "=", multiply ? source : target).add("target.number", "=", multiply ? target : source).toArray());
				if (row != null) {
					// A row that is found is returned even when both of its rates are 0, in which
					// case both come back as null.
					return new RateModel(rate(row.getBigDecimal("average")), rate(row.getBigDecimal("periodend")), multiply);
				}
			}
		}
		return new RateModel(null, null, true);
	}

	private static java.math.BigDecimal rate(java.math.BigDecimal r) {
		// Zero at any scale, such as 0.0000, counts as no rate, since signum is used rather than
		// equals.
		return r == null || r.signum() == 0 ? null : r;
	}

	private static DynamicObject setting(Long modelId, long orgId, long sceneId) {
		return QueryServiceHelper.queryOne("bcm_orgrate", "rateplan,isautoconvert", new QFBuilder("model", "=", modelId)
				.add("entity", "=", orgId).add("scenario", "=", sceneId).toArray());
	}
}
