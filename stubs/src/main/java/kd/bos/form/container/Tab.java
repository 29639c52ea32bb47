package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/**
 * Stand-in of the host's tab: its pages, the page shown, and the listeners of a page being selected.
 */
public class Tab extends Container {

	private final List<TabSelectListener> selectListeners = new ArrayList<>();
	private String currentTab;

	public void addTabSelectListener(TabSelectListener listener) {
		if (!selectListeners.contains(listener)) {
			selectListeners.add(listener);
		}
	}

	/**
	 * Shows a page, as the code does. When another page was shown, the client reports the switch
	 * and the listeners get the selection; the first page the code shows is taken as the one the
	 * form opened with (no event).
	 */
	public void activeTab(String tabKey) {
		if (currentTab == null || currentTab.equals(tabKey)) {
			currentTab = tabKey;
			return;
		}
		select(tabKey);
	}

	/** The page shown: the one activated or selected last, else the first page (the form opens with it). */
	public String getCurrentTab() {
		if (currentTab == null && !getItems().isEmpty()) {
			return getItems().get(0).getKey();
		}
		return currentTab;
	}

	/** Selects a page as the user does: shows it and sends the event to the listeners. */
	public void select(String tabKey) {
		currentTab = tabKey;
		TabSelectEvent evt = new TabSelectEvent(this, tabKey);
		for (TabSelectListener l : new ArrayList<>(selectListeners)) {
			l.tabSelected(evt);
		}
	}

	@Override
	public String describe() {
		return currentTab == null ? "" : "current=" + currentTab;
	}
}
