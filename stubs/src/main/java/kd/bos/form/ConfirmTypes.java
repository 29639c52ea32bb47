package kd.bos.form;

/**
 * Stand-in of the host's kinds of confirm box.
 */
public enum ConfirmTypes {
	Default, Save, Delete, Wait, Fail
}
