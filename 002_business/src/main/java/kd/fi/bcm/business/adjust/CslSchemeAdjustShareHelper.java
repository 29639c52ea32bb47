package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * The shares of adjustments: copies of an adjustment made for the orgs it is shared to (in other
 * consolidation schemes), listed in the source's share entries (shareentry.shareadjust).
 */
public final class CslSchemeAdjustShareHelper {

	private CslSchemeAdjustShareHelper() {
	}

	/**
	 * Takes back the shares of sources that are sent back: shared adjustment id to its source. An
	 * audited share's amounts leave the cube first; the share and its entry rows are deleted and its
	 * row leaves the source's share entries. Nothing when there are no shares (null).
	 */
	public static void handleShareEntry(Long modelId, long sceneId, long yearId, long periodId,
			Map<Long, DynamicObject> share2SrcMap) {
		if (share2SrcMap == null || share2SrcMap.isEmpty()) {
			return;
		}
		Set<Long> shareIds = new HashSet<>(share2SrcMap.keySet());
		List<Long> audited = new ArrayList<>();
		for (DynamicObject share : QueryServiceHelper.query("bcm_rptadjust", "id,status",
				new QFilter("id", "in", shareIds).toArray())) {
			if (RptAdjustStatusEnum.AUDIT.status().equals(share.getString("status"))) {
				audited.add(share.getLong("id"));
			}
		}
		AdjustCheckServiceHelper.doSysToMdd(modelId, sceneId, yearId, periodId, audited, false, null);
		Set<Long> sourceIds = new HashSet<>();
		share2SrcMap.values().forEach(src -> sourceIds.add(src.getLong("id")));
		DynamicObject[] sources = BusinessDataServiceHelper.load("bcm_rptadjust", "id,shareentry",
				new QFilter("id", "in", sourceIds).toArray());
		for (DynamicObject source : sources) {
			DynamicObjectCollection rows = source.getDynamicObjectCollection("shareentry");
			rows.removeIf(row -> row.getDynamicObject("shareadjust") != null
					&& shareIds.contains(row.getDynamicObject("shareadjust").getLong("id")));
		}
		SaveServiceHelper.save(sources);
		DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter("adjust", "in", shareIds).toArray());
		DeleteServiceHelper.delete("bcm_rptadjust", new QFilter("id", "in", shareIds).toArray());
	}
}
