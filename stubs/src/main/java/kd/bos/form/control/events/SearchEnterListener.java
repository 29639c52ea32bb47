package kd.bos.form.control.events;

/**
 * Stand-in of the host's listener of a search box. A plug-in that implements it and registers
 * itself on a control gets the event.
 */
public interface SearchEnterListener {

	void search(SearchEnterEvent evt);
}
