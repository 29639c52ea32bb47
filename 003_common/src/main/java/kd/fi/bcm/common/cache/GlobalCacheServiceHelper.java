package kd.fi.bcm.common.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * Caches of a piece of work and of the application.
 * <ul>
 * <li>The work's cache ({@link #getOrLoadNode}, {@link #getOrLoadAboutDim}) holds what one piece of
 * work (a request: a rule run, a calculation) loads once and uses many times, e.g. the nodes of a
 * model's outline; it belongs to the current thread's work, is named by
 * {@link #getOrCreateCacheKey()} and ends with the work (the host's thread cache).</li>
 * <li>The typed caches ({@link #getCache}, {@link #replaceCache}) are shared by the application's
 * work and keep an entry until it has not been used for {@value #EXPIRE_MINUTES} minutes.</li>
 * </ul>
 */
public final class GlobalCacheServiceHelper {

	/** Loads a value that is not cached yet. */
	@FunctionalInterface
	public interface ILoader<T> {
		T load();
	}

	private static final String KEY = "bcm.globalcache.key";
	private static final long EXPIRE_MINUTES = 30;
	private static final Map<CacheTypeEnum, Cache<String, Object>> CACHES = new ConcurrentHashMap<>();

	private GlobalCacheServiceHelper() {
	}

	/** The name of the current work's cache, made when the work first asks for it. */
	public static String getOrCreateCacheKey() {
		// Made once per piece of work and kept in the thread cache, so every call of the same work
		// gets the same name and the same store.
		return ThreadCache.get(KEY, () -> UUID.randomUUID().toString());
	}

	private static Map<String, Object> store() {
		// The store sits beside the name, under "bcm.globalcache.key." followed by the generated
		// name. A new piece of work gets a new name and so an empty store.
		return ThreadCache.get(KEY + "." + getOrCreateCacheKey(), HashMap::new);
	}

	/** The value the work cached under the key, loaded and cached first when missing (a null value is not kept). */
	public static Object getOrLoadNode(String key, ILoader<?> loader) {
		Map<String, Object> store = store();
		Object value = store.get(key);
		// Nothing is kept for a null result, so a loader that returns null runs again on every
		// call.
		if (value == null) {
			value = loader.load();
			if (value != null) {
				store.put(key, value);
			}
		}
		return value;
	}

	/** Like {@link #getOrLoadNode}, for values about the members of a model's dimensions (kept apart per model). */
	public static Object getOrLoadAboutDim(String modelNumber, String key, ILoader<?> loader) {
		// The prefix keeps one model's key apart from another's: model M1 with key "tree" gives
		// "dim|M1|tree". This is the same store getOrLoadNode uses, so a plain key of that shape
		// meets the same entry.
		return getOrLoadNode("dim|" + modelNumber + "|" + key, loader);
	}

	/** The common cache: values every user of a model reads, loaded once and shared. */
	public static CommonCache getCommonCache() {
		return COMMON_CACHE;
	}

	/** The common cache ({@link CacheTypeEnum#CommonCache}) read through loaders. */
	public static final class CommonCache {

		private CommonCache() {
		}

		/** The value cached under the key, loaded and cached first when missing (a null value is not kept). */
		@SuppressWarnings("unchecked")
		public <T> T getOrLoad(String key, ILoader<T> loader) {
			Cache<String, Object> cache = getCache(CacheTypeEnum.CommonCache);
			Object value = cache.getIfPresent(key);
			// Reading and putting are two steps. Two pieces of work that miss at the same time
			// both run the loader, and the later put stays.
			if (value == null) {
				value = loader.load();
				if (value != null) {
					cache.put(key, value);
				}
			}
			// The cast is unchecked. A value cached under the key by a loader of another type
			// fails only where the caller uses it.
			return (T) value;
		}

		/** Forgets the value cached under the key (the next read loads it again). */
		public void invalidateByKey(String key) {
			getCache(CacheTypeEnum.CommonCache).invalidate(key);
		}
	}

	private static final CommonCache COMMON_CACHE = new CommonCache();

	/** The application's cache of the type. */
	public static Cache<String, Object> getCache(CacheTypeEnum type) {
		// Each type gets one cache, built on first use. An entry is dropped 30 minutes after it
		// was last read or written.
		return CACHES.computeIfAbsent(type,
				t -> CacheBuilder.newBuilder().expireAfterAccess(EXPIRE_MINUTES, TimeUnit.MINUTES).build());
	}

	/** Puts a value into the application's cache of the type in place of the one there (null removes it). */
	public static void replaceCache(CacheTypeEnum type, String key, Object value) {
		if (value == null) {
			getCache(type).invalidate(key);
		} else {
			getCache(type).put(key, value);
		}
	}
}
