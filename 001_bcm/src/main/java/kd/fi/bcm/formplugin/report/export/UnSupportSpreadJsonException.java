package kd.fi.bcm.formplugin.report.export;

/**
 * A report that cannot be exported because its template has no layout to lay its data out by (no
 * dimension settings); the message names the template and is shown to the user.
 */
public class UnSupportSpreadJsonException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message reaches the user as it is, so it should name the template that has no layout.
	 */
	public UnSupportSpreadJsonException(String message) {
		super(message);
	}
}
