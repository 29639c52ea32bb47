package kd.bos.audit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in of the host's audit of costly work: {@link #audit} starts timing an action of a type on
 * an object (a command, a query); when the audit is on (system property {@code audit.enable}) the
 * closed audit writes the type, action, time and object to the log.
 */
public final class Audit {

	private static final Log LOG = LogFactory.getLog(Audit.class);

	private Audit() {
	}

	public static Auditable audit(String type, String action, Object detail) {
		long start = System.currentTimeMillis();
		return () -> {
			if (Boolean.getBoolean("audit.enable")) {
				LOG.info("audit " + type + "/" + action + " " + (System.currentTimeMillis() - start) + "ms: " + detail);
			}
		};
	}
}
