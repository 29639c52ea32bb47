package kd.fi.bcm.business.integrationnew.mq.consumer;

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
 * Records a run of an integration scheme (bcm_integrationlog): the model, the scheme, the status
 * and message it ended with, the current user and now.
 * Message: {"model": ID, "scheme": ID, "status": TEXT, "message": TEXT}.
 */
public class IntegrationConsumer implements IConsumer {

	@Override
	public void consume(MQMessage message) {
		Map<String, Object> content = message.getContent();
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_integrationlog");
		log.set("model", ConvertUtil.convertObjToLong(content.get("model")));
		log.set("schemeid", ConvertUtil.convertObjToLong(content.get("scheme")));
		log.set("status", content.get("status"));
		log.set("message", content.get("message"));
		log.set("user", RequestContext.get().getCurrUserId());
		log.set("logtime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { log });
	}
}
