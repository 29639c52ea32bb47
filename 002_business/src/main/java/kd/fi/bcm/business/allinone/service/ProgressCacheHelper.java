package kd.fi.bcm.business.allinone.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The progress of runs of the merge control as their threads count it (orgs done so far per
 * progress record), kept in memory for the progress page between reads of the record.
 */
public final class ProgressCacheHelper {

	private static final Map<Long, AtomicInteger> DONE = new ConcurrentHashMap<>();

	private ProgressCacheHelper() {
	}

	/** Starts counting the run (progress record id) from no org done. */
	public static void initProcess(long progressId) {
		// This replaces any earlier counter for the same id, so counting restarts at 0.
		DONE.put(progressId, new AtomicInteger());
	}

	/** Counts one more org done in the run; the count so far (0 for a run not counted). */
	public static int addDone(long progressId) {
		AtomicInteger done = DONE.get(progressId);
		// An atomic increment gives each thread of a run its own count, even when threads run
		// concurrently.
		return done == null ? 0 : done.incrementAndGet();
	}
}
