package kd.fi.bcm.business.integration.di.mq.consumer;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Records the end of a data integration execution: its execution record (bcm_isschemeexecuterec)
 * gets the status, the message and the end time.
 * Message: {"executeId": ID, "status": TEXT, "message": TEXT}.
 */
public class DIIntegrationConsumer implements IConsumer {

	@Override
	public void consume(MQMessage message) {
		Map<String, Object> content = message.getContent();
		Long executeId = ConvertUtil.convertObjToLong(content.get("executeId"));
		// An id with no execution record is refused with an error, and nothing is saved.
		DynamicObject record = BusinessDataServiceHelper.loadSingle(executeId, "bcm_isschemeexecuterec");
		if (record == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("执行记录%s不存在。",
					"DIIntegrationConsumer_0", "fi-bcm-business"), executeId));
		}
		// The status and message are stored as sent, without checks. The end time comes from this
		// consumer's clock, not the sender's.
		record.set("executestatus", content.get("status"));
		record.set("msg", content.get("message"));
		record.set("endtime", new Date());
		// Saving the loaded record updates the existing execution record.
		SaveServiceHelper.save(new DynamicObject[] { record });
	}
}
