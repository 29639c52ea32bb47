package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/**
 * Stand-in of the host's toolbar: a click on one of its items goes to its item-click listeners.
 */
public class Toolbar extends Control {

	private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

	public void addItemClickListener(ItemClickListener listener) {
		if (!itemClickListeners.contains(listener)) {
			itemClickListeners.add(listener);
		}
	}

	public List<ItemClickListener> getItemClickListeners() {
		return itemClickListeners;
	}

	/** Sends a click on an item to the listeners; the item's operation key is its own key. */
	public void itemClick(String itemKey) {
		ItemClickEvent evt = new ItemClickEvent(this, itemKey, itemKey);
		for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
			l.itemClick(evt);
		}
		for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
			l.afterItemClick(evt);
		}
	}
}
