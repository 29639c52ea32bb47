package kd.bos.thread;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in of the host's thread life-cycle manager, which watches the executors the code makes;
 * the stand-in watches nothing and gives the executor back as it is.
 */
public class ThreadLifeCycleManager {

	private ThreadLifeCycleManager() {
	}

	public static ExecutorService wrapExecutorService(ExecutorService executor) {
		return executor;
	}
}
