package kd.fi.bcm.common.log;

import kd.bos.logging.LogFactory;

/**
 * Creates the project's timing logs on the host's log.
 */
public class BcmLogFactory {

	private BcmLogFactory() {
	}

	public static WatchLogger getWatchLogInstance(Class<?> type) {
		// Without watch, info lines carry no time, but infoEnd still reports the cost.
		return new WatchLogger(LogFactory.getLog(type));
	}

	/** A timing log; when {@code watch} is set its info lines carry the time since startWatch. */
	public static WatchLogger getWatchLogInstance(boolean watch, Class<?> type) {
		return new WatchLogger(LogFactory.getLog(type), watch);
	}
}
