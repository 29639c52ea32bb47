package kd.bos.trace.tracer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceConfig;

/**
 * Stand-in of the host's memory trace of a span: the heap in use when it is created and when it
 * is closed; when tracing is on ({@link TraceConfig#isEnable()}) the difference is logged.
 */
public final class MemSpanTrace implements AutoCloseable {

	private static final Log LOG = LogFactory.getLog(MemSpanTrace.class);

	private final String type;
	private final String name;
	private final long usedBefore;

	private MemSpanTrace(String type, String name) {
		this.type = type;
		this.name = name;
		this.usedBefore = used();
	}

	public static MemSpanTrace create(String type, String name) {
		return new MemSpanTrace(type, name);
	}

	private static long used() {
		Runtime rt = Runtime.getRuntime();
		return rt.totalMemory() - rt.freeMemory();
	}

	@Override
	public void close() {
		if (TraceConfig.isEnable()) {
			LOG.info("memory " + type + "/" + name + " " + (used() - usedBefore) / 1024 + "KB");
		}
	}
}
