package kd.bos.form.control.events;

/**
 * Stand-in of the host's listener of clicks on the items of a toolbar or menu. A plug-in that implements it and registers
 * itself on a control gets the event.
 */
public interface ItemClickListener {

	void itemClick(ItemClickEvent evt);

	/** After every listener took the click. */
	default void afterItemClick(ItemClickEvent evt) {
	}
}
