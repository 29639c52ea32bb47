package kd.fi.bcm.common.log;

import kd.bos.logging.LogFactory;

/**
 * Creates the project's timing logs on the host's log.
 */
public class BcmLogFactory {

	private BcmLogFactory() {
	}

	public static WatchLogger getWatchLogInstance(Class<?> type) {
		return new WatchLogger(LogFactory.getLog(type));
	}
}
