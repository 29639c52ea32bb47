package kd.bos.form;

/**
 * Stand-in of the host's answers to a message box.
 */
public enum MessageBoxResult {
	None, OK, Cancel, Abort, Retry, Ignore, Yes, No
}
