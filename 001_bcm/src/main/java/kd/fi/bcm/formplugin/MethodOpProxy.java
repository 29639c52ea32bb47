package kd.fi.bcm.formplugin;

import java.util.function.Supplier;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Runs an operation of a form's plug-in on behalf of another part (a task finishing its activity
 * submits the org's data as the merge-control list would) and writes the operation's entry in the
 * application log as that form does: the operation (a flow stage by its item, "stagecommit"), the
 * model, and what the operation answered. The form is the one the plug-in class serves by the
 * project's naming ("MergeControlListPlugin" serves "bcm_mergecontrollist").
 */
public final class MethodOpProxy {

	private final String appId;
	private final String modelNum;
	private final String entityNumber;
	private final String opItem;

	private MethodOpProxy(String appId, String modelNum, Class<?> pluginClass, String opItem) {
		this.appId = appId;
		this.modelNum = modelNum;
		String name = pluginClass.getSimpleName();
		// The class name without its "Plugin" suffix (6 characters), lower-cased, with "bcm_":
		// "MergeControlListPlugin" gives "bcm_mergecontrollist".
		this.entityNumber = "bcm_" + (name.endsWith("Plugin") ? name.substring(0, name.length() - 6) : name).toLowerCase();
		this.opItem = opItem;
	}

	public static MethodOpProxy createInstance(String appId, String modelNum, Class<?> pluginClass, String opItem) {
		return new MethodOpProxy(appId, modelNum, pluginClass, opItem);
	}

	/** Runs the operation and logs it with its result: its messages, or success when it has none. */
	public ResultBox executeWithResult(Supplier<ResultBox> operation) {
		// The operation runs before logging, so an operation that throws leaves no log entry.
		ResultBox result = operation.get();
		String opName = opItem;
		for (StageOpTypeEnum e : StageOpTypeEnum.values()) {
			// There is no break: the last stage whose item matches gives the name. With no match,
			// the item itself is the name.
			if (e.getItem().equals(opItem)) {
				opName = e.getText();
			}
		}
		String text = result == null ? "" : result.getMessageText();
		// The description starts with the model number. A result with no message text is logged as
		// a success of the operation.
		String description = modelNum + " " + (text == null || text.isEmpty()
				? opName + ResultStatusEnum.SUCCESS.getName() : text);
		AppLogInfo info = OperationLogUtil.buildLogInfo(opName, description, MemberReader.findModelIdByNum(modelNum),
				entityNumber);
		// The application is set on the entry here; the log info is built without it.
		info.setBizAppID(appId);
		ServiceFactory.getService(ILogService.class).addLog(info);
		return result;
	}
}
