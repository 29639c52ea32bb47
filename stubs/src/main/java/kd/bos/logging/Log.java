package kd.bos.logging;

/**
 * Stand-in of the host's log.
 */
public interface Log {

	void debug(String message);

	void info(String message);

	void warn(String message);

	void error(String message);

	void error(Throwable error);

	void error(String message, Throwable error);
}
