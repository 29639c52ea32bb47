package kd.bos.util;

import java.util.function.Supplier;

/**
 * Stand-in of the host's thread-local factory: thread locals whose value is made on first use in
 * each thread.
 */
public final class ThreadLocals {

	private ThreadLocals() {
	}

	public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
		return ThreadLocal.withInitial(initial);
	}
}
