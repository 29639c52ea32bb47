package kd.fi.bcm.common.exception;

import kd.bos.exception.KDBizException;

/**
 * A rule script names something the model does not hold or writes it in a form that cannot be
 * read: a dimension or member that does not exist, a malformed member expression.
 */
public class ScriptAnalyzeException extends KDBizException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the message is carried, so it must name the dimension or member the script got wrong.
	 */
	public ScriptAnalyzeException(String message) {
		super(message);
	}
}
