package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Stand-in of the host's per-thread cache: values kept for the current thread.
 */
public class ThreadCache {

	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	private ThreadCache() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(String key) {
		return (T) VALUES.get().get(key);
	}

	/** The cached value, computed and kept on first use. */
	@SuppressWarnings("unchecked")
	/** Like {@link #get(String, Supplier)}, with a key of another type (its text is the key). */
	public static <T> T get(Object key, Supplier<T> loader) {
		return get(String.valueOf(key), loader);
	}

	public static <T> T get(String key, Supplier<T> loader) {
		Map<String, Object> m = VALUES.get();
		if (!m.containsKey(key)) {
			m.put(key, loader.get());
		}
		return (T) m.get(key);
	}

	public static void put(String key, Object value) {
		VALUES.get().put(key, value);
	}

	public static void remove(String key) {
		VALUES.get().remove(key);
	}

	public static boolean exists(String key) {
		return VALUES.get().containsKey(key);
	}

	/** Forgets the values of the current thread, as the host does when a request ends. */
	public static void clear() {
		VALUES.get().clear();
	}
}
