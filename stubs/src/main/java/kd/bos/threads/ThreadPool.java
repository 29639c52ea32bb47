package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/**
 * Stand-in of the host's thread pool: tasks run with the request context of their caller.
 */
public interface ThreadPool {

	<T> Future<T> submit(Callable<T> task, RequestContext context);

	void execute(Runnable task, RequestContext context);
}
