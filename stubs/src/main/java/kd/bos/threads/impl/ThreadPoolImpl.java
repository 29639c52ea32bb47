package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

/**
 * Stand-in of the host's thread pool over an executor. Like the stand-in's scheduler and message
 * queue, it runs every task at once in the calling thread (the executor is kept but not used), so
 * a task's database work shares the caller's connection and transaction and its effects are seen
 * when the call returns. A task's failure is given back through its future (submit) or thrown
 * (execute).
 */
public class ThreadPoolImpl implements ThreadPool {

	private final ExecutorService executor;
	private final OperationContext context;
	private final Consumer<ThreadPool> onClose;

	public ThreadPoolImpl(ExecutorService executor, OperationContext context, Consumer<ThreadPool> onClose) {
		this.executor = executor;
		this.context = context;
		this.onClose = onClose;
	}

	@Override
	public <T> Future<T> submit(Callable<T> task, RequestContext requestContext) {
		CompletableFuture<T> future = new CompletableFuture<>();
		OperationContext caller = OperationContext.get();
		try {
			// The future is already complete on return, so get() never waits, unlike a real pool's
			// future.
			future.complete(task.call());
		} catch (Exception e) {
			future.completeExceptionally(e);
		} finally {
			OperationContext.set(caller);
		}
		return future;
	}

	@Override
	public void execute(Runnable task, RequestContext requestContext) {
		OperationContext caller = OperationContext.get();
		try {
			task.run();
		} finally {
			OperationContext.set(caller);
		}
	}
}
