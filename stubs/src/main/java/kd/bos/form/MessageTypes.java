package kd.bos.form;

/**
 * Stand-in of the host's kinds of message box.
 */
public enum MessageTypes {
	Default, Commit, Tip, Warning
}
