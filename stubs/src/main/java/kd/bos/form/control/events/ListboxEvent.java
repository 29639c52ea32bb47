package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in of the host's click on an item of a list box: the item's id.
 */
public class ListboxEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String itemId;

	public ListboxEvent(Object source, String itemId) {
		super(source);
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}
}
