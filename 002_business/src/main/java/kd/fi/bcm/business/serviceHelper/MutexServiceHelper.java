package kd.fi.bcm.business.serviceHelper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * The editing locks of data objects: a user who opens an object to change it takes its lock, so
 * others see who holds it; the lock is kept per object of an entity (the operation named with it
 * is what the holder does) and lives until it is released.
 */
public final class MutexServiceHelper {

	/**
	 * Locks live only in this process's memory, keyed by entity and object.
	 */
	private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

	private MutexServiceHelper() {
	}

	/**
	 * Takes the lock of the object for the current user doing the operation: true when it was free
	 * or the user holds it already, false when another user holds it.
	 */
	public static boolean request(String objectId, String entityNumber, String operation) {
		String user = RequestContext.get().getUserId();
		Map<String, String> info = new LinkedHashMap<>();
		info.put("userid", user);
		info.put("operation", operation);
		info.put("time", String.valueOf(new Date().getTime()));
		// putIfAbsent is atomic, so of two users racing for a free object only one entry is
		// stored. A repeat request by the holder leaves the stored operation and time unchanged.
		Map<String, String> held = LOCKS.putIfAbsent(key(objectId, entityNumber), info);
		return held == null || user.equals(held.get("userid"));
	}

	/** Who holds the lock of the object (userid, operation, time), or null when none does. */
	public static Map<String, String> getLockInfo(String objectId, String entityNumber, String operationKey) {
		Map<String, String> held = LOCKS.get(key(objectId, entityNumber));
		// A copy is handed out, so a caller cannot change the held lock through it.
		return held == null ? null : new LinkedHashMap<>(held);
	}

	/** Releases the lock of the object. */
	public static void release(String objectId, String entityNumber, String operationKey) {
		// The entry is removed whichever user holds it.
		LOCKS.remove(key(objectId, entityNumber));
	}

	private static String key(String objectId, String entityNumber) {
		// Example: entity "bcm_model" and object "42" give the key "bcm_model|42".
		return entityNumber + "|" + objectId;
	}
}
