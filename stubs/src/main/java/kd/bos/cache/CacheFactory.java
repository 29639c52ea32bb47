package kd.bos.cache;

/**
 * Stand-in of the host's cache factory: the common caches of the process. Only the cache of
 * temporary files is used here.
 */
public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();

	private final TempFileCache tempFileCache = new TempFileCache();

	private CacheFactory() {
	}

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public TempFileCache getTempFileCache() {
		return tempFileCache;
	}
}
