/*
 * Records and reads per-key timestamps in two stores: an application cache opened under the fixed
 * name APP_BCM_TIME, and a LocalMemoryCache passed in by the caller. Each method appends TIMEKEY
 * to the given key, so one key maps to matching entries in both stores and their times can be
 * compared.
 */
package kd.fi.bcm.common.cache.localcache;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.util.StringUtils;

public class SyncCacheUtil {

	public final static String APP_BCM_TIME = "_bcmCT.";
	public final static String TIMEKEY = "#time#";

	private static IAppCache getAppTimeCache() {
		return AppCache.get(APP_BCM_TIME);
	}

	public static long getTimeFromAppCache(String key) {
		String timekey = key + TIMEKEY;
		String time = getAppTimeCache().get(timekey, String.class);
		// An absent or empty entry reads as 0, which is earlier than any time written by
		// updateAppCacheTime.
		if (StringUtils.isNotEmpty(time)) {
			return Long.parseLong(time);
		}
		return 0L;
	}

	public static void updateAppCacheTime(String key) {
		String timekey = key + TIMEKEY;
		getAppTimeCache().put(timekey, System.currentTimeMillis());
	}

	public static long getTimeFromLoaclCache(LocalMemoryCache cache, String key) {
		String timekey = key + TIMEKEY;
		Object loacltime = cache.get(timekey);
		if (loacltime == null) {
			return 0L;
		}
		return Long.parseLong(loacltime.toString());
	}

	public static void updateLoaclCacheTime(LocalMemoryCache cache, String key) {
		String timekey = key + TIMEKEY;
		cache.put(timekey, System.currentTimeMillis());
	}
}
