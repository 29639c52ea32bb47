package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in of the host's distributed lock. The stand-in runs in one JVM, so a lock is a
 * re-entrant lock kept by its key: every DLock created with the same key shares it. Releasing a
 * lock the thread does not hold does nothing (the host's lock tolerates it too).
 */
public final class DLock implements AutoCloseable {

	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	private final String key;
	private final ReentrantLock lock;

	private DLock(String key) {
		this.key = key;
		this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
	}

	/** The lock of the key. */
	public static DLock create(String key) {
		return new DLock(key);
	}

	/**
	 * The lock in fast mode (the host keeps it in memory without a durable record); the stand-in's
	 * locks are all in the JVM, so it is the lock itself.
	 */
	public DLock fastMode() {
		return this;
	}

	public String getKey() {
		return key;
	}

	/** Waits until the lock is taken. */
	public void lock() {
		lock.lock();
	}

	/** Takes the lock when it is free within the time (milliseconds); false when not. */
	public boolean tryLock(long waitMillis) {
		try {
			return lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** Takes the lock when it is free now; false when another holder keeps it. */
	public boolean tryLock() {
		return lock.tryLock();
	}

	/**
	 * Releases the locks of the keys whoever asked for them: every hold this thread keeps (the
	 * stand-in's locks belong to threads, and one thread cannot release another's).
	 */
	public static void forceUnlock(String... keys) {
		for (String key : keys) {
			ReentrantLock held = LOCKS.get(key);
			while (held != null && held.isHeldByCurrentThread()) {
				held.unlock();
			}
		}
	}

	/** Releases the lock once when this thread holds it. */
	public void unlock() {
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	/** Releases every hold this thread keeps on the lock. */
	@Override
	public void close() {
		while (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}
}
