package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/**
 * Stand-in of the host's search box: a text entered goes to its listeners.
 */
public class Search extends Control {

	private final List<SearchEnterListener> enterListeners = new ArrayList<>();
	private String searchKey;

	public void addEnterListener(SearchEnterListener listener) {
		if (!enterListeners.contains(listener)) {
			enterListeners.add(listener);
		}
	}

	/** Sends a search for the text to the listeners. */
	public void search(String text) {
		searchKey = text;
		SearchEnterEvent evt = new SearchEnterEvent(this, text);
		for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
			l.search(evt);
		}
	}

	/** Sets the text in the box. */
	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}

	@Override
	public String describe() {
		return searchKey == null || searchKey.isEmpty() ? "" : "text=" + searchKey;
	}
}
