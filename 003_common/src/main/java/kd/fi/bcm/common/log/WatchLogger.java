package kd.fi.bcm.common.log;

import kd.bos.logging.Log;

/**
 * A log that can time a piece of work: startWatch marks the start in this thread, infoEnd logs a
 * message with the time taken since.
 */
public class WatchLogger {

	private final Log log;
	private final ThreadLocal<Long> start = new ThreadLocal<>();

	WatchLogger(Log log) {
		this.log = log;
	}

	public void startWatch() {
		start.set(System.currentTimeMillis());
	}

	public void infoEnd(String message) {
		Long begin = start.get();
		long cost = begin == null ? 0L : System.currentTimeMillis() - begin;
		start.remove();
		log.info(message + " cost " + cost + "ms");
	}

	public void error(String message, Throwable error) {
		log.error(message, error);
	}
}
