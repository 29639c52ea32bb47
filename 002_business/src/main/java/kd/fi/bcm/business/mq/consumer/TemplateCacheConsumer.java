package kd.fi.bcm.business.mq.consumer;

import java.util.Collection;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Drops cached report templates: the common cache entries "template_" + id, stamped as changed so
 * that every node reloads its local copy. Message: {"templates": [ID, ...]}.
 */
public class TemplateCacheConsumer implements IConsumer {

	@Override
	public void consume(MQMessage message) {
		IAppCache cache = AppCache.get(CacheTypeEnum.CommonCache.getRegion());
		Object templates = message.getContent().get("templates");
		if (templates instanceof Collection) {
			for (Object id : (Collection<?>) templates) {
				String key = "template_" + ConvertUtil.convertObjToLong(id);
				// The entry is overwritten with null rather than removed. Every id gets its own
				// stamp.
				cache.put(key, null);
				SyncCacheUtil.updateAppCacheTime(key);
			}
		}
	}
}
