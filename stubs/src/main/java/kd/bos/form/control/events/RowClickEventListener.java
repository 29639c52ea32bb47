package kd.bos.form.control.events;

/**
 * Stand-in of the host's listener of clicks on the rows of an entry grid. A plug-in that implements it and registers
 * itself on a control gets the event; a method it does not override does nothing.
 */
public interface RowClickEventListener {

	default void entryRowClick(RowClickEvent evt) {
	}

	default void entryRowDoubleClick(RowClickEvent evt) {
	}
}
