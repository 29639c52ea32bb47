package kd.bos.form.control.events;

/**
 * Stand-in of the host's listener of an entry grid binding its rows. A plug-in that implements it and registers
 * itself on a control gets the event.
 */
public interface EntryGridBindDataListener {

	void entryGridBindData(EntryGridBindDataEvent evt);
}
