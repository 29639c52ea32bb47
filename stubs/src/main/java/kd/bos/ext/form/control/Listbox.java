package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

/**
 * Stand-in of the host's list box: its items, the active item and the listeners of clicks on items.
 */
public class Listbox extends Control {

	private final List<ListboxItem> items = new ArrayList<>();
	private final List<ListboxClickListener> clickListeners = new ArrayList<>();
	private String activeItem;

	public void addListboxClickListener(ListboxClickListener listener) {
		if (!clickListeners.contains(listener)) {
			clickListeners.add(listener);
		}
	}

	public void addItems(List<ListboxItem> list) {
		items.addAll(list);
	}

	public void activeItem(String itemId) {
		activeItem = itemId;
	}

	/** A click on an item by the user: it becomes active and the listeners get it. */
	public void itemClick(String itemId) {
		activeItem = itemId;
		ListboxEvent evt = new ListboxEvent(this, itemId);
		for (ListboxClickListener l : new ArrayList<>(clickListeners)) {
			l.listboxClick(evt);
		}
	}

	@Override
	public String describe() {
		return "items=" + items + (activeItem == null ? "" : ", active=" + activeItem);
	}
}
