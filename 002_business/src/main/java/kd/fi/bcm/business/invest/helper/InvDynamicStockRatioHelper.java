package kd.fi.bcm.business.invest.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;

/**
 * Reads the dynamic share ratios (bcm_dynamicstockratio).
 */
public class InvDynamicStockRatioHelper {

	private InvDynamicStockRatioHelper() {
	}

	/**
	 * The dynamic ratios of the merge node in the scenario, year and period whose status is one of
	 * the given, with the fields asked for, in their order (seqnum).
	 */
	public static DynamicObjectCollection loadGroupChangeTypeRelation(Long scenarioId, Long yearId, Long periodId,
			List<String> statuses, Long mergeId, String selectFields) {
		// All five conditions must hold, so each call covers one merge node in one period.
		// Ordering by seqnum returns the rows in their entry order.
		return QueryServiceHelper.query(InvDynamicStockRatioConstant.ENTITY_TYPE, selectFields, new QFilter[]{
				new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId),
				new QFilter("period", "=", periodId), new QFilter("merge", "=", mergeId),
				new QFilter("status", "in", statuses)}, "seqnum");
	}
}
