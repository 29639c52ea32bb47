package kd.fi.bcm.business.mq.consumer;

import kd.bos.entity.cache.AppCache;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Drops the cached template dispense of a model (which org gets which template): the common cache
 * entry "templatedispense_" + model, stamped as changed so that every node reloads its local copy.
 * Message: {"model": ID}.
 */
public class TemplateDispenseCacheConsumer implements IConsumer {

	@Override
	public void consume(MQMessage message) {
		// The key must match the one readers of the dispense cache build, "templatedispense_" plus
		// the model id.
		String key = "templatedispense_" + ConvertUtil.convertObjToLong(message.getContent().get("model"));
		AppCache.get(CacheTypeEnum.CommonCache.getRegion()).put(key, null);
		SyncCacheUtil.updateAppCacheTime(key);
	}
}
