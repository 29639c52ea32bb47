package kd.bos.script;

/**
 * Stand-in of the host's script engine settings: how long a script may run, in milliseconds
 * (system properties {@code script.timeout}, default 600000, and {@code script.debug.timeout} for
 * executors in debug mode, default 1800000; 0 or less for no limit).
 */
public final class ScriptConfig {

	private ScriptConfig() {
	}

	public static long getTimeOut() {
		return Long.getLong("script.timeout", 600000L);
	}

	public static long getDebugTimeOut() {
		return Long.getLong("script.debug.timeout", 1800000L);
	}
}
