package kd.fi.bcm.common.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.trace.TraceConfig;

/**
 * Ties a cube command to the work that sends it: when tracing is on (the host's trace settings)
 * the command is written to the log with what the thread is doing (see {@link TraceLogCache}),
 * e.g. the business rule whose script sends it.
 */
public final class OlapComTraceUtil {

	private static final Log LOG = LogFactory.getLog(OlapComTraceUtil.class);

	private OlapComTraceUtil() {
	}

	public static void setTraceId(CommandInfo command) {
		// With tracing off nothing is written, and the command's text is never built.
		if (TraceConfig.isEnable()) {
			LOG.info("olap command " + TraceLogCache.getAll() + ": " + command);
		}
	}
}
