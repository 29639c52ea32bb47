package kd.fi.bcm.business.mq.consumer;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Records the state of a data collection: the collect record (bcm_datacollect) of the model,
 * scenario, year, period, org and template gets the status (made when missing), the current user
 * and now; the start time is stamped when the status is the running one ("1").
 * Message: {"model": ID, "scenario": ID, "fy": ID, "period": ID, "org": ID, "template": ID,
 * "status": CODE}.
 */
public class DataCollectConsumer implements IConsumer {

	private static final String RUNNING = "1";
	private static final String[] KEYS = { "model", "scenario", "fy", "period", "org", "template" };

	@Override
	public void consume(MQMessage message) {
		Map<String, Object> content = message.getContent();
		// The record is matched on all six keys, so each model, scenario, year, period, org and
		// template has at most one record.
		QFilter[] filters = new QFilter[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			filters[i] = new QFilter(KEYS[i], "=", ConvertUtil.convertObjToLong(content.get(KEYS[i])));
		}
		DynamicObject collect = BusinessDataServiceHelper.loadSingle("bcm_datacollect", "id,collectstatus,modifier,modifydate,starttime", filters);
		if (collect == null) {
			collect = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
			// A new record gets the same six values it was looked up by, so the next message finds
			// it.
			for (String key : KEYS) {
				collect.set(key, ConvertUtil.convertObjToLong(content.get(key)));
			}
		}
		// A missing status is stored as the text "null", since String.valueOf does not return
		// null.
		String status = String.valueOf(content.get("status"));
		collect.set("collectstatus", status);
		collect.set("modifier", RequestContext.get().getCurrUserId());
		collect.set("modifydate", new Date());
		// Other statuses leave an earlier start time as it was.
		if (RUNNING.equals(status)) {
			collect.set("starttime", new Date());
		}
		SaveServiceHelper.save(new DynamicObject[] { collect });
	}
}
