package kd.bos.form.control.events;

/**
 * Stand-in of the host's listener of clicks on the cells of an entry grid. A plug-in that implements it and registers
 * itself on a control gets the event; a method it does not override does nothing.
 */
public interface CellClickListener {

	default void cellClick(CellClickEvent evt) {
	}

	default void cellDoubleClick(CellClickEvent evt) {
	}
}
