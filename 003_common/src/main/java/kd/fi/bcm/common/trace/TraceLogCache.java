package kd.fi.bcm.common.trace;

import java.util.HashMap;
import java.util.Map;

/**
 * What the current thread's work is doing, for the trace of its cube commands and logs (e.g. the
 * id of the business rule being run under "ruleid").
 */
public final class TraceLogCache {

	/**
	 * Each thread has a map of its own, made on first use. Values stay on the thread until
	 * removed, so a pooled thread carries them into its next work unless callers remove their
	 * keys.
	 */
	private static final ThreadLocal<Map<String, String>> VALUES = ThreadLocal.withInitial(HashMap::new);

	private TraceLogCache() {
	}

	public static void put(String key, String value) {
		VALUES.get().put(key, value);
	}

	public static String get(String key) {
		return VALUES.get().get(key);
	}

	public static void remove(String key) {
		VALUES.get().remove(key);
	}

	/** Every value of the thread, e.g. {ruleid=1001}. */
	public static Map<String, String> getAll() {
		// A copy, so the caller's map does not change with the thread's later puts.
		return new HashMap<>(VALUES.get());
	}
}
