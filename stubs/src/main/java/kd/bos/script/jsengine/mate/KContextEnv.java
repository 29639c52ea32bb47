package kd.bos.script.jsengine.mate;

import org.mozilla.javascript.Context;

/**
 * Stand-in of the host's script environment of a thread. A script run that ended
 * ({@link kd.bos.script.jsengine.KContext#end()}) leaves its Rhino context entered on the thread
 * until {@link #exit()} leaves it; a run still going on is not touched.
 */
public final class KContextEnv {

	private static final ThreadLocal<int[]> ENDED = ThreadLocal.withInitial(() -> new int[1]);

	private KContextEnv() {
	}

	/** Records that a script run of this thread ended and its Rhino context is still entered. */
	public static void ended() {
		ENDED.get()[0]++;
	}

	/** Leaves the Rhino contexts of the thread's ended script runs. */
	public static void exit() {
		int[] ended = ENDED.get();
		while (ended[0] > 0) {
			ended[0]--;
			if (Context.getCurrentContext() != null) {
				Context.exit();
			}
		}
		ENDED.remove();
	}
}
