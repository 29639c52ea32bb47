package kd.bos.exception;

/**
 * Stand-in of the host's exception with an error code; the message is the code's pattern
 * formatted with the arguments.
 */
public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final transient ErrorCode errorCode;

	public KDException(ErrorCode errorCode, Object... args) {
		super(format(errorCode, args));
		this.errorCode = errorCode;
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(format(errorCode, args), cause);
		this.errorCode = errorCode;
	}

	private static String format(ErrorCode code, Object... args) {
		if (code == null) {
			return null;
		}
		return args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args);
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
