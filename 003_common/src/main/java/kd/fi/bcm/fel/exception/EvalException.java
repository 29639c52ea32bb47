package kd.fi.bcm.fel.exception;

/**
 * A formula that could not be evaluated: its message tells the formula's author why (a remote
 * service that failed, a value missing). A formula whose value is such an exception shows the
 * message instead of a number.
 */
public class EvalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EvalException(String message) {
		super(message);
	}

	/**
	 * The cause is kept so logs show the failure underneath, such as a parse error.
	 */
	public EvalException(String message, Throwable cause) {
		super(message, cause);
	}
}
