package kd.bos.form;

/**
 * Stand-in of the host's button sets of a message box.
 */
public enum MessageBoxOptions {
	None, OK, OKCancel, YesNo, YesNoCancel, AbortRetryIgnore, RetryCancel
}
