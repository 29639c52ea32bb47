package kd.bos.entity.plugin.support.util;

import java.util.Collection;

/**
 * Stand-in of the host's collection helper for plug-ins.
 */
public class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
