package kd.bos.orm.util;

import java.lang.reflect.AccessibleObject;

/**
 * Stand-in of the host's reflection helpers.
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/** Makes a method, field or constructor callable from outside its class. */
	public static void makeAccessible(AccessibleObject member) {
		if (!member.isAccessible()) {
			member.setAccessible(true);
		}
	}
}
