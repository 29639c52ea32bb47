package kd.fi.bcm.common.threadlocal;

import kd.bos.context.RequestContext;

/**
 * Who the current thread works for, for the logs: the operator of the request.
 */
public final class ThreadLocalFactory {

	private ThreadLocalFactory() {
	}

	/** The request's user and the thread, e.g. "admin(1)@main". */
	public static String getThreadLocalOprt() {
		RequestContext rc = RequestContext.get();
		// The thread's name tells apart work done for the same user on several threads.
		return rc.getUserName() + "(" + rc.getUserId() + ")@" + Thread.currentThread().getName();
	}
}
