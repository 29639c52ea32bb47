package kd.fi.bcm.business.mq.consumer;

import java.util.Map;

import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Writes an operation log entry of the current user through the host's log service.
 * Message: {"model": ID, "entity": ENTITY, "opName": TEXT, "description": TEXT}.
 */
public class OpEventLogConsumer implements IConsumer {

	@Override
	public void consume(MQMessage message) {
		Map<String, Object> content = message.getContent();
		Object model = content.get("model");
		// A missing opName, description or entity becomes the text "null". A missing model is
		// passed as null and is not converted.
		ServiceFactory.getService(ILogService.class).addLog(OperationLogUtil.buildLogInfo(
				String.valueOf(content.get("opName")), String.valueOf(content.get("description")),
				model == null ? null : ConvertUtil.convertObjToLong(model), String.valueOf(content.get("entity"))));
	}
}
