package kd.bos.form.control.events;

/**
 * Stand-in of the host's listener of clicks on the items of a list box. A plug-in that implements it and registers
 * itself on a control gets the event.
 */
public interface ListboxClickListener {

	void listboxClick(ListboxEvent evt);
}
