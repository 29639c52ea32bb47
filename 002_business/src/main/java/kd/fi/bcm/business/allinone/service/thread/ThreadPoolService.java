package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;

/**
 * The application's thread pool for work split into parallel tasks (one per org, say).
 */
public class ThreadPoolService {

	/**
	 * The pool has at least two threads, even on a single-processor machine.
	 */
	private static final int THREADS = Math.max(2, Runtime.getRuntime().availableProcessors());
	private static final ThreadPool POOL;
	private static final ThreadPool WAIT_POOL;

	static {
		AtomicInteger n = new AtomicInteger();
		// The pool has a fixed size and an unbounded queue, so tasks beyond THREADS wait in line
		// and are never refused.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS, 1, TimeUnit.MINUTES,
				new LinkedBlockingQueue<>(), r -> new Thread(r, "/fi/bcm/threadpoolservice-" + n.incrementAndGet()));
		// Core threads also end after a minute idle.
		executor.allowCoreThreadTimeOut(true);
		POOL = new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(executor), OperationContext.get(), x -> {
		});
		// This pool has no queue and no limit, so each waiting task gets a thread at once. Subtree
		// tasks block on work in POOL; if they ran in POOL they could take every thread and leave
		// none for the work they wait for.
		ThreadPoolExecutor waitExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 1, TimeUnit.MINUTES,
				new SynchronousQueue<>(), r -> new Thread(r, "/fi/bcm/threadpoolservice-wait-" + n.incrementAndGet()));
		WAIT_POOL = new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(waitExecutor), OperationContext.get(), x -> {
		});
	}

	private ThreadPoolService() {
	}

	/**
	 * Runs the tasks in the pool and waits for all of them; their results in the tasks' order. A
	 * failing task fails the call with its message.
	 */
	public static <T> List<T> runInWaiting4Thread(Callable<T>[] tasks) {
		List<Future<T>> futures = new ArrayList<>(tasks.length);
		// The caller's request context is captured here and handed to each task.
		RequestContext rc = RequestContext.get();
		for (Callable<T> task : tasks) {
			// All tasks are submitted before any is awaited, so they run in parallel.
			futures.add(POOL.submit(task, rc));
		}
		List<T> results = new ArrayList<>(tasks.length);
		for (Future<T> f : futures) {
			try {
				// Results are awaited in order. The first failure in that order ends the call;
				// later tasks are not cancelled.
				results.add(f.get());
			} catch (InterruptedException e) {
				// The interrupt flag is set again so the caller can still see it.
				Thread.currentThread().interrupt();
				throw new KDBizException(e.getMessage());
			} catch (ExecutionException e) {
				Throwable cause = e.getCause() == null ? e : e.getCause();
				// A cause without a message is reported by its toString.
				throw new KDBizException(cause.getMessage() == null ? cause.toString() : cause.getMessage());
			}
		}
		return results;
	}

	/** Starts a task of its own (a whole run: the caller does not wait for it). */
	public static void runInThread(Runnable task) {
		POOL.execute(task, RequestContext.get());
	}

	/** Starts the consolidation of a leaf org of a run (the detail orgs' share of the pool). */
	public static void runInThread4Detail(Runnable task) {
		// The detail, unit, check-up and plain variants all share POOL and its THREADS threads.
		POOL.execute(task, RequestContext.get());
	}

	/** Starts the consolidation of a group org of a run (the unit orgs' share of the pool). */
	public static void runInThread4Unit(Runnable task) {
		POOL.execute(task, RequestContext.get());
	}

	/**
	 * Runs the consolidation of a group org's subtree, whose work waits in turn for the orgs below
	 * it; the caller waits for the whole subtree through its own latch.
	 */
	public static void waitInThread4Unit(Runnable task) {
		WAIT_POOL.execute(task, RequestContext.get());
	}

	/** Starts the check-up of one org of a run. */
	public static void runMergeChkThread(Runnable task) {
		POOL.execute(task, RequestContext.get());
	}

	/** Starts a task in the pool (the caller does not wait for it). */
	public static void runInSyncThread(Runnable task) {
		POOL.execute(task, RequestContext.get());
	}
}
