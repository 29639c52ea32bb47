package kd.bos.form.control.events;

/**
 * Stand-in of the host's listener of a tab page being selected. A plug-in that implements it and registers
 * itself on a control gets the event.
 */
public interface TabSelectListener {

	void tabSelected(TabSelectEvent evt);
}
