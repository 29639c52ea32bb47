package kd.fi.bcm.business.adjust.link;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The linked adjustments: those the linkage mapping rules made from a source adjustment
 * (sourcetype LINK, srcadjust naming the source) in its scenario, year and period.
 */
public final class LinkageMappingServiceHelper {

	private LinkageMappingServiceHelper() {
	}

	/**
	 * Deletes the linked adjustments made from the sources (sent back, or their submit or
	 * ratification cancelled), with their entry rows; an audited one's amounts leave the cube first.
	 */
	public static void backLinkLinkageAdjust(Long modelId, long sceneId, long yearId, long periodId, List<Long> srcIds) {
		// For a null or empty source list, nothing is queried or deleted.
		if (srcIds == null || srcIds.isEmpty()) {
			return;
		}
		List<Long> linked = new ArrayList<>();
		List<Long> audited = new ArrayList<>();
		for (DynamicObject adjust : QueryServiceHelper.query("bcm_rptadjust", "id,status",
				new QFBuilder("model", "=", modelId).add("scenario", "=", sceneId).add("year", "=", yearId)
						.add("period", "=", periodId).add("srcadjust", "in", srcIds)
						.add("sourcetype", "=", Integer.toString(ElimRptAdjSourceTypeEnum.LINK.getValue())).toArray())) {
			linked.add(adjust.getLong("id"));
			if (RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
				audited.add(adjust.getLong("id"));
			}
		}
		if (linked.isEmpty()) {
			return;
		}
		// Audited adjustments' amounts are taken out of the cube before their rows are deleted.
		// The audited list may be empty.
		AdjustCheckServiceHelper.doSysToMdd(modelId, sceneId, yearId, periodId, audited, false, null);
		// The entry rows go first, selected by their headers' ids.
		DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter("adjust", "in", linked).toArray());
		DeleteServiceHelper.delete("bcm_rptadjust", new QFilter("id", "in", linked).toArray());
	}
}
