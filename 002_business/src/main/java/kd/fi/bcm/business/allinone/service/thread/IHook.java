package kd.fi.bcm.business.allinone.service.thread;

/**
 * A piece of work handed to a service to run at a point of its own choosing (a branch it takes,
 * the end of a thread's task).
 */
@FunctionalInterface
public interface IHook {

	/**
	 * It takes no arguments and returns nothing; the implementation captures whatever it needs.
	 */
	void doHook();
}
