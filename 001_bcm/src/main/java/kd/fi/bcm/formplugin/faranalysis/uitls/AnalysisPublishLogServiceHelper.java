package kd.fi.bcm.formplugin.faranalysis.uitls;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The publish log of analyses (far_analysispublishlog): which analysis design (template) was
 * published, under what name, where to (the catalog or theme analysis), as what ("1" a my
 * analysis, "2" a theme analysis board), by whom and when.
 */
public class AnalysisPublishLogServiceHelper {

	private AnalysisPublishLogServiceHelper() {
	}

	/** A new (unsaved) log of a publication by the current user now. */
	public static DynamicObject newAnalysisPublishLog(Long templateId, String name, String path, String type) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("far_analysispublishlog");
		// A null template id is stored as 0 rather than null.
		log.set("template", templateId == null ? 0L : templateId);
		log.set("name", name);
		log.set("path", path);
		log.set("type", type);
		// The publisher is always the user of the current request, not a caller's choice.
		log.set("publisher", RequestContext.get().getCurrUserId());
		log.set("publishtime", TimeServiceHelper.now());
		return log;
	}

	/** Saves the logs. */
	public static void batchInsertAnalysisPublishLog(List<DynamicObject> logs) {
		// An empty list makes no save call at all.
		if (!logs.isEmpty()) {
			SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
		}
	}
}
