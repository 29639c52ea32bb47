package kd.fi.bcm.business.util;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Checks whether the data of a model already depends on a member, so that the member may no longer
 * be changed freely.
 */
public class UpgradeUtil {

	private UpgradeUtil() {
	}

	/** Whether the model keeps period settings (bcm_periodsetting) for the fiscal year with the number. */
	public static boolean existPeriodInfo(long modelId, String fyNumber) {
		// The year is matched by its number through year.number, not by id; one setting row is
		// enough.
		return QueryServiceHelper.exists("bcm_periodsetting",
				new QFBuilder("model", "=", modelId).add("year.number", "=", fyNumber).toArray());
	}
}
