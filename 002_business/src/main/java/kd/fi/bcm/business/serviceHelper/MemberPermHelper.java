package kd.fi.bcm.business.serviceHelper;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Permissions on models and their members: who manages an application, and the caches of member
 * permissions.
 */
public class MemberPermHelper {

	private MemberPermHelper() {
	}

	/**
	 * Whether the current user manages the application: the application's managers are the users
	 * bcm_appmanager lists for its index.
	 */
	public static boolean isManager(ApplicationTypeEnum application) {
		if (application == null) {
			return false;
		}
		return QueryServiceHelper.exists("bcm_appmanager",
				new QFBuilder("apptype", "=", application.getOIndex())
						.add("user", "=", RequestContext.get().getCurrUserId()).toArray());
	}

	/** Drops the entries with the keys from the cache (so that readers load them again). */
	public static void clearPermCache(CacheTypeEnum cacheType, Set<String> keys) {
		IAppCache cache = AppCache.get(cacheType.getRegion());
		for (String key : keys) {
			cache.put(key, null);
		}
	}
}
