package kd.bos.exception;

/**
 * Stand-in of the host's business exception: a message meant for the user. An operation that
 * throws it is rolled back and its message shown.
 */
public class KDBizException extends KDException {

	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(new ErrorCode("bos.bizException", message));
	}

	public KDBizException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}

	public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}
}
