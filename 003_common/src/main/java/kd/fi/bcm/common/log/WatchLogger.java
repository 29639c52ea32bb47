package kd.fi.bcm.common.log;

import kd.bos.logging.Log;

/**
 * A log that can time a piece of work: startWatch marks the start in this thread, infoEnd logs a
 * message with the time taken since.
 */
public class WatchLogger {

	private final Log log;
	/**
	 * The start is kept per thread, so one logger shared by several threads times each thread
	 * separately.
	 */
	private final ThreadLocal<Long> start = new ThreadLocal<>();
	/** Whether info lines carry the time since the thread's startWatch. */
	private final boolean watch;

	WatchLogger(Log log) {
		this(log, false);
	}

	WatchLogger(Log log, boolean watch) {
		this.log = log;
		this.watch = watch;
	}

	/** An info line; a watching log adds the milliseconds since the thread's startWatch. */
	public void info(String message) {
		Long begin = start.get();
		// With no startWatch in this thread, the message is logged without a time.
		log.info(watch && begin != null ? message + " " + (System.currentTimeMillis() - begin) + "ms" : message);
	}

	public void warn(String message) {
		log.warn(message);
	}

	public void error(String message) {
		log.error(message);
	}

	public void error(Throwable error) {
		log.error(error);
	}

	public void startWatch() {
		start.set(System.currentTimeMillis());
	}

	public void infoEnd(String message) {
		Long begin = start.get();
		// With no startWatch, the cost is 0.
		long cost = begin == null ? 0L : System.currentTimeMillis() - begin;
		// The start is cleared so a pooled thread keeps no stale value, and later info lines carry
		// no time.
		start.remove();
		log.info(message + " cost " + cost + "ms");
	}

	public void error(String message, Throwable error) {
		log.error(message, error);
	}
}
