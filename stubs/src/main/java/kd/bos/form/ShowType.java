package kd.bos.form;

/**
 * Stand-in of the host's ways to show a form.
 */
public enum ShowType {
	Modal, NonModal, MainNewTabPage, InContainer, InCurrentForm, Floating, IFrame, NewWindow, NewTabPage
}
