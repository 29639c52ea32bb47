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
 * Records where a piece of data came from (bcm_datatracefrom): the cell of the model (its members,
 * "Dim:Member,..."), its source, the current user and now.
 * Message: {"model": ID, "cell": TEXT, "source": TEXT}.
 */
public class DataTraceFromConsumer implements IConsumer {

	@Override
	public void consume(MQMessage message) {
		Map<String, Object> content = message.getContent();
		DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("bcm_datatracefrom");
		trace.set("model", ConvertUtil.convertObjToLong(content.get("model")));
		// The message key "cell" is stored in the field cellkey. The user and time are those of
		// consumption.
		trace.set("cellkey", content.get("cell"));
		trace.set("source", content.get("source"));
		trace.set("user", RequestContext.get().getCurrUserId());
		trace.set("tracetime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { trace });
	}
}
