package kd.fi.bcm.business.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.fi.bcm.business.dimension.helper.ModelServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Operation logs of the application, written through the host's log service (ILogService).
 */
public class OperationLogUtil {

	private OperationLogUtil() {
	}

	/**
	 * A log entry of the current user, now, for the operation on the entity: in the application of
	 * the model when one is given, in the current organisation.
	 */
	public static AppLogInfo buildLogInfo(String opName, String opDescription, Long modelId, String entityNumber) {
		AppLogInfo info = new AppLogInfo();
		info.setUserID(RequestContext.get().getCurrUserId());
		info.setOpTime(new Date());
		info.setOpName(opName);
		info.setOpDescription(opDescription);
		info.setBizObjID(entityNumber);
		info.setOrgID(RequestContext.get().getOrgId());
		// Without a model, or when its application or the app metadata is not found, the entry has
		// no business app id instead of failing.
		ApplicationTypeEnum app = modelId == null ? null : ModelServiceHelper.getModelApp(modelId);
		AppInfo appInfo = app == null ? null : AppMetadataCache.getAppInfo(app.getAppnum());
		info.setBizAppID(appInfo == null ? null : appInfo.getId());
		return info;
	}

	/** Writes a log entry (see {@link #buildLogInfo}). */
	public static void writeOperationLog(String opName, String opDescription, Long modelId, String entityNumber) {
		kd.bos.service.ServiceFactory.getService(kd.bos.log.api.ILogService.class)
				.addLog(buildLogInfo(opName, opDescription, modelId, entityNumber));
	}

	/** Writes one log entry a description, for the operation on the entity of the form's view. */
	public static void batchWriteOperationLog(kd.bos.form.IFormView view, String opName, java.util.List<String> opDescriptions,
			Long modelId) {
		// One entry per description, all with the same operation, model and the view's entity; an
		// empty list still calls addBatchLog with no entries.
		java.util.List<AppLogInfo> infos = new java.util.ArrayList<>(opDescriptions.size());
		for (String description : opDescriptions) {
			// Each entry gets its own time from buildLogInfo, so the times in one batch may differ
			// slightly.
			infos.add(buildLogInfo(opName, description, modelId, view.getEntityId()));
		}
		kd.bos.service.ServiceFactory.getService(kd.bos.log.api.ILogService.class)
				.addBatchLog(infos);
	}
}
