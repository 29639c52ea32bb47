package kd.fi.bcm.formplugin.invest.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of a multi-sheet page in order, and the one selected.
 */
public class SheetTabInfoManager implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<SheetTabInfo> tabs = new ArrayList<>();
	private String selectedTabKey;

	public void addTab(SheetTabInfo tab) {
		tabs.add(tab);
		if (selectedTabKey == null) {
			selectedTabKey = tab.getTabKey();
		}
	}

	public List<SheetTabInfo> getTabs() {
		return tabs;
	}

	/** The tab with the key; null when the page has none. */
	public SheetTabInfo getTab(String tabKey) {
		for (SheetTabInfo tab : tabs) {
			if (tab.getTabKey().equals(tabKey)) {
				return tab;
			}
		}
		return null;
	}

	public void select(String tabKey) {
		if (getTab(tabKey) == null) {
			throw new IllegalArgumentException("no tab " + tabKey);
		}
		selectedTabKey = tabKey;
	}

	public String getSelectedTabKey() {
		return selectedTabKey;
	}

	/** The selected tab (the first one until another is selected). */
	public SheetTabInfo getCurrSelectReportTabInfo() {
		return selectedTabKey == null ? null : getTab(selectedTabKey);
	}
}
