package kd.fi.bcm.common.util;

import java.util.function.Supplier;

/**
 * Checks that throw the exception the caller makes when a condition does not hold.
 */
public class KDAssert {

	private KDAssert() {
	}

	/** Throws the supplied exception when the condition is true. */
	public static void assertFalse(boolean condition, Supplier<? extends RuntimeException> exception) {
		// The exception is built only when the condition holds.
		if (condition) {
			throw exception.get();
		}
	}
}
