package kd.fi.bcm.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * An error of a business rule run that the rule's author is meant to read: a wrong argument of a
 * script function, a member that does not exist, a scope that cannot be run.
 */
public class BizRuleException extends KDBizException {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the code carried by every error built from a cause.
	 */
	private static final String CODE = "fi.bcm.bizRuleException";

	public BizRuleException(String message) {
		super(message);
	}

	/** An error caused by another one; its message is the cause's. */
	public BizRuleException(Throwable cause) {
		// A null cause gives a null message instead of throwing, and the cause stays attached.
		super(cause, new ErrorCode(CODE, cause == null ? null : cause.getMessage()));
	}

	/** An error of a known kind (see FiBcmErrorCode), its message pattern filled with the arguments. */
	public BizRuleException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}
}
