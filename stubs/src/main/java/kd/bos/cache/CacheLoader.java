package kd.bos.cache;

/**
 * Stand-in of the host's cache loader: makes the value of a cache entry that is not there yet.
 */
@FunctionalInterface
public interface CacheLoader<T> {

	/** The value to cache (null: nothing is cached). */
	T load();
}
