package kd.fi.bcm.common.model;

/**
 * A message a job collected for its caller (see {@link ResultBox#getMessageList()}): its text, and
 * whether it tells of an error.
 */
public interface MessageInfo {

	/** The text of the message. */
	String getMessage();

	/** Whether the message tells of an error. */
	boolean isError();
}
