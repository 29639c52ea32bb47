package kd.fi.bcm.business.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The error log of the application's services (bcm_errorlog): what failed, in which model, for
 * whom and when, so a failure a service reports on is kept after the request.
 */
public class ErrorLogServiceHelper {

	private static final int MAX_MESSAGE = 2000;

	private ErrorLogServiceHelper() {
	}

	/** Records an error of the operation in the model (the message is cut to the column's size). */
	public static void saveErrorLog(long modelId, String opName, String message) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_errorlog");
		log.set("model", modelId);
		log.set("opname", opName);
		String text = message == null ? "" : message;
		log.set("message", text.length() > MAX_MESSAGE ? text.substring(0, MAX_MESSAGE) : text);
		log.set("user", RequestContext.get().getCurrUserId());
		log.set("logtime", new Date());
		SaveServiceHelper.save(new DynamicObject[]{log});
	}
}
