package kd.fi.bcm.business.permission.strategy;

import java.util.List;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;

/**
 * Keeps the members a range strategy matched for an item for the rest of the request, so that an
 * item named by several permissions is matched once.
 */
public class PermControlCacheHelper {

	private static final String KEY = "PermControlCacheHelper.matchItems#";

	private PermControlCacheHelper() {
	}

	/** The members matched for the item: from the cache, or from the loader (then kept). */
	public static List<SimpleItem> matchItems(MembBaseItem pitem, Supplier<List<SimpleItem>> loader) {
		// Items with equal key() share one entry for the thread's life; the loader runs only on a
		// miss, so key() must tell apart items whose matches differ.
		return ThreadCache.get(KEY + pitem.key(), loader);
	}
}
