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
}
