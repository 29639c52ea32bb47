package kd.fi.bcm.business.adjust.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The rates a multi-currency adjustment of a scenario, year and period converts its rows at: the
 * closing rate (periodend) of the source to the target currency in the rate plan of the row's org
 * (its rate setting, or the nearest one above it), the scenario's own rate row before the shared
 * one (scene 0); a pair kept only the other way round gives the reverse rate. Rates read are kept
 * for the service's life.
 */
public class AdjustConvertService {

	private final long modelId;
	private final long scenarioId;
	private final long yearId;
	private final long periodId;
	private final String modelNum;
	/**
	 * Keyed by plan and currency pair only, since scenario, year and period are fixed for the
	 * service; a lookup that throws stores nothing and is tried again on the next call.
	 */
	private final Map<String, BigDecimal> rates = new HashMap<>();

	public AdjustConvertService(long modelId, long scenarioId, long yearId, long periodId) {
		this.modelId = modelId;
		this.scenarioId = scenarioId;
		this.yearId = yearId;
		this.periodId = periodId;
		this.modelNum = MemberReader.findModelNumberById(modelId);
	}

	/** The rate of the conversion; throws when the org has no rate plan or the plan no such rate. */
	public BigDecimal resolveConvertPathRate(AdjustConvertPathNode path) {
		String src = currencyNumber(path.getSrcCurrency());
		String tar = currencyNumber(path.getTarCurrency());
		// Compared by number, so equal currencies need neither a rate plan nor a rate.
		if (src.equals(tar)) {
			return BigDecimal.ONE;
		}
		long plan = (Long) ExchangeQueryService.queryOrgRate(modelId, path.getCvtOrg(), scenarioId, yearId, periodId)
				.get("rateplan");
		if (plan == 0L) {
			IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, path.getCvtOrg());
			throw new KDBizException(String.format(ResManager.loadKDString("组织%s未设置汇率方案。", "AdjustConvertService_0",
					"fi-bcm-business"), org.getNumber()));
		}
		return rates.computeIfAbsent(plan + "|" + src + "|" + tar, k -> {
			BigDecimal direct = closingRate(plan, src, tar);
			if (direct != null) {
				return direct;
			}
			BigDecimal reverse = closingRate(plan, tar, src);
			if (reverse != null) {
				// The reverse rate is kept at 10 decimals, half up: a reverse of 7.2 gives
				// 0.1388888889.
				return BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
			}
			throw new KDBizException(String.format(ResManager.loadKDString("未找到%1$s到%2$s的汇率。", "AdjustConvertService_1",
					"fi-bcm-business"), src, tar));
		});
	}

	/**
	 * Null when no row has a non-zero rate; among several shared rows the last one read wins.
	 */
	private BigDecimal closingRate(long plan, String src, String tar) {
		BigDecimal shared = null;
		for (DynamicObject row : QueryServiceHelper.query("bcm_exchagerate", "scene,periodend",
				new QFBuilder("model", "=", modelId).add("scene", "in", new Long[] { scenarioId, 0L }).add("fy", "=", yearId)
						.add("period", "=", periodId).add("entity", "=", plan).add("source.number", "=", src)
						.add("target.number", "=", tar).toArray())) {
			BigDecimal rate = row.getBigDecimal("periodend");
			// A zero rate counts as none: the shared rate stands in, and if neither is non-zero
			// the reverse pair is tried, so a zero is never divided by.
			if (rate.signum() == 0) {
				continue;
			}
			if (row.getLong("scene") == scenarioId) {
				return rate;
			}
			shared = rate;
		}
		return shared;
	}

	private String currencyNumber(Long id) {
		IDNumberTreeNode node = MemberReader.findCurrencyMemberById(modelNum, id);
		if (node == IDNumberTreeNode.NotFoundTreeNode) {
			throw new KDBizException(ResManager.loadKDString("币别不存在。", "AdjustConvertService_2", "fi-bcm-business"));
		}
		return node.getNumber();
	}
}
