package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in of the host's trace span: one timed piece of work of a type with its tags. Closing it
 * ends it; when tracing is on ({@link TraceConfig#isEnable()}) the span, its time and tags are
 * written to the log.
 */
public class TraceSpan implements AutoCloseable {

	private static final Log LOG = LogFactory.getLog(TraceSpan.class);

	private final String type;
	private final String name;
	private final long start = System.currentTimeMillis();
	private final Map<String, String> tags = new LinkedHashMap<>();
	private boolean closed;

	TraceSpan(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public void addTag(String key, String value) {
		tags.put(key, value);
	}

	public Map<String, String> getTags() {
		return tags;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		Tracer.end(this);
		if (TraceConfig.isEnable()) {
			LOG.info("trace " + type + "/" + name + " " + (System.currentTimeMillis() - start) + "ms" + (tags.isEmpty() ? "" : " " + tags));
		}
	}
}
