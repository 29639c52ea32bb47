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
		long org = orgId == null ? 0L : orgId;
		while (org != 0L) {
			DynamicObject setting = setting(modelId, org, sceneId == null ? 0L : sceneId);
			if (setting == null) {
				setting = setting(modelId, org, 0L);
			}
			if (setting != null) {
				rate.put("rateplan", setting.getLong("rateplan"));
				rate.put("isautoconvert", setting.getBoolean("isautoconvert"));
				break;
			}
			DynamicObject node = QueryServiceHelper.queryOne("bcm_entitymembertree", "parent",
					new QFBuilder("id", "=", org).toArray());
			org = node == null ? 0L : node.getLong("parent");
		}
		return rate;
	}

	private static DynamicObject setting(Long modelId, long orgId, long sceneId) {
		return QueryServiceHelper.queryOne("bcm_orgrate", "rateplan,isautoconvert", new QFBuilder("model", "=", modelId)
				.add("entity", "=", orgId).add("scenario", "=", sceneId).toArray());
	}
}
