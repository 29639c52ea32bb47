/*
 * Turns one queued message into one saved audit summary row. The message content supplies the
 * model, the operation name and the summary. The user and the time come from the request context
 * of the thread that consumes the message.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Writes an audit summary log row (bcm_auditsummarylog) of the current user, now.
 * Message: {"model": ID, "opName": TEXT, "summary": TEXT}.
 */
public class AuditSummaryLogConsumer implements IConsumer {

	@Override
	public void consume(MQMessage message) {
		Map<String, Object> content = message.getContent();
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_auditsummarylog");
		// The model id goes through ConvertUtil to a long. opName and summary are stored
		// unconverted.
		log.set("model", ConvertUtil.convertObjToLong(content.get("model")));
		log.set("opname", content.get("opName"));
		log.set("summary", content.get("summary"));
		log.set("user", RequestContext.get().getCurrUserId());
		// This is the time the message is consumed, which can be later than the operation it
		// records.
		log.set("optime", new Date());
		// A new object is made for each message, so a message delivered twice gives two rows.
		SaveServiceHelper.save(new DynamicObject[] { log });
	}
}
