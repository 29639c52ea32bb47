package kd.bos.exception;

/**
 * Stand-in of the host's own error codes.
 */
public class BosErrorCode {

	public static final ErrorCode paramError = new ErrorCode("bos.paramError", "%s");
	public static final ErrorCode fulltextException = new ErrorCode("bos.fulltextException", "%s");

	private BosErrorCode() {
	}
}
