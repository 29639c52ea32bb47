package kd.fi.bcm.business.mq.consumer;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Drops entries of one of the application's caches on every node (e.g. a dimension's member
 * permissions, "bcm_memberperm_" + dimension id): the entries are removed and stamped as changed,
 * so that local copies count as older. Message: {"cacheType": "CommonCache", "keys": [KEY, ...]}.
 */
public class ClearLocalCacheConsumer implements IConsumer {

	@Override
	public void consume(MQMessage message) {
		Object cacheType = message.getContent().get("cacheType");
		// A missing cacheType means the common cache. An unknown name makes valueOf throw
		// IllegalArgumentException.
		CacheTypeEnum type = cacheType == null ? CacheTypeEnum.CommonCache : CacheTypeEnum.valueOf(cacheType.toString());
		// The linked set drops duplicate keys and keeps their order. A "keys" value that is not a
		// collection leaves it empty, and then nothing is cleared.
		Set<String> keys = new LinkedHashSet<>();
		Object values = message.getContent().get("keys");
		if (values instanceof Collection) {
			for (Object key : (Collection<?>) values) {
				keys.add(String.valueOf(key));
			}
		}
		MemberPermHelper.clearPermCache(type, keys);
		// Stamped only after the entries are removed, so a node reloading on the new stamp finds
		// them gone.
		for (String key : keys) {
			SyncCacheUtil.updateAppCacheTime(key);
		}
	}
}
