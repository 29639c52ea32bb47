package kd.fi.bcm.business.invest.shareholder;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The shareholding relations of share cases (bcm_invsharerela); the cases' relation reports and
 * structure tables are kept by the model and case alike.
 */
public class InvShareRelaService {

	private static final String ENTITY = "bcm_invsharerela";

	private InvShareRelaService() {
	}

	/** The filter of the rows of the model that belong to the share cases. */
	public static QFBuilder getQFilter(long modelId, Set<Long> shareCaseIds) {
		// The model condition is kept alongside the cases, so rows of other models are left out.
		return new QFBuilder("model", "=", modelId).add("sharecase", "in", shareCaseIds);
	}

	/** The relations that pass the filter. */
	public static DynamicObject[] loadInvShareRela(String selectProperties, QFBuilder filter) {
		return BusinessDataServiceHelper.load(ENTITY, selectProperties, filter.toArray());
	}
}
