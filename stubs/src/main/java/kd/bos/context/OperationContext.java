package kd.bos.context;

/**
 * Stand-in of the host's operation context: what is running in this thread, carried over to the
 * threads that the code starts.
 */
public class OperationContext {

	private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

	public static OperationContext get() {
		OperationContext c = CURRENT.get();
		if (c == null) {
			c = new OperationContext();
			CURRENT.set(c);
		}
		return c;
	}

	public static void set(OperationContext context) {
		CURRENT.set(context);
	}
}
