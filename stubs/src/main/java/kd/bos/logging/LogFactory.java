package kd.bos.logging;

/**
 * Stand-in of the host's log factory: every log writes to standard error, the level and the
 * class first.
 */
public class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> type) {
		String name = type.getSimpleName();
		return new Log() {
			private void write(String level, String message, Throwable error) {
				System.err.println(level + " [" + name + "] " + (message == null ? "" : message));
				if (error != null) {
					error.printStackTrace(System.err);
				}
			}

			@Override
			public void debug(String message) {
				write("DEBUG", message, null);
			}

			@Override
			public void info(String message) {
				write("INFO", message, null);
			}

			@Override
			public void warn(String message) {
				write("WARN", message, null);
			}

			@Override
			public void error(String message) {
				write("ERROR", message, null);
			}

			@Override
			public void error(Throwable error) {
				write("ERROR", error.getMessage(), error);
			}

			@Override
			public void error(String message, Throwable error) {
				write("ERROR", message, error);
			}
		};
	}
}
