package kd.bos.trace;

/**
 * Stand-in of the host's tracer: opens spans of work ({@link #create}); a thread is tracing while
 * tracing is on ({@link TraceConfig#isEnable()}) and one of its spans is open.
 */
public final class Tracer {

	private static final ThreadLocal<int[]> OPEN = ThreadLocal.withInitial(() -> new int[1]);

	private Tracer() {
	}

	/** Opens a span of a type (e.g. "olap") and name; close it when the work is done. */
	public static TraceSpan create(String type, String name) {
		OPEN.get()[0]++;
		return new TraceSpan(type, name);
	}

	public static boolean isTracing() {
		return TraceConfig.isEnable() && OPEN.get()[0] > 0;
	}

	static void end(TraceSpan span) {
		int[] open = OPEN.get();
		if (open[0] > 0) {
			open[0]--;
		}
	}
}
