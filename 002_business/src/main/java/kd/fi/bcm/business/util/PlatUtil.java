package kd.fi.bcm.business.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Helpers on the host platform's services.
 */
public final class PlatUtil {

	private PlatUtil() {
	}

	/**
	 * Runs the work in a transaction of its own (apart from the caller's): it commits when the work
	 * ends, and rolls back and rethrows when the work fails.
	 */
	public static void executeWithTXNew(Consumer<TXHandle> work) {
		try (TXHandle tx = TX.requiresNew()) {
			try {
				work.accept(tx);
			} catch (RuntimeException | Error e) {
				// Marked before the handle closes, so closing rolls back instead of committing;
				// the same throwable is then rethrown.
				tx.markRollback();
				throw e;
			}
		}
	}
}
