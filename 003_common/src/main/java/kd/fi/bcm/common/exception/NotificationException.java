package kd.fi.bcm.common.exception;

import kd.bos.exception.KDBizException;

/**
 * A notice meant for the user as it is (a task that cannot go on for a known reason); its message
 * is shown unchanged, without the technical cause chain.
 */
public class NotificationException extends KDBizException {

	private static final long serialVersionUID = 1L;

	/**
	 * There is only a message constructor, so no cause can be attached.
	 */
	public NotificationException(String message) {
		super(message);
	}
}
