package kd.bos.servicehelper;

import java.util.Date;

/**
 * Stand-in of the host's time service: the server's clock.
 */
public class TimeServiceHelper {

	private TimeServiceHelper() {
	}

	public static Date now() {
		return new Date();
	}

	/** The server's time now. */
	public static Date getCurrentSystemTime() {
		return now();
	}

	/** The server's time now in milliseconds. */
	public static long getTimeStamp() {
		return System.currentTimeMillis();
	}

	/** The server's time now as the user reads it: "yyyy-MM-dd HH:mm:ss". */
	public static String formatUserNow() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now());
	}
}
