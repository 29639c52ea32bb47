package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickListener;

/**
 * Stand-in of the host's base of list plug-ins: a form plug-in that also gets the events of the
 * form's main list (the list "billlistap"): its filter, its columns and clicks on its rows.
 */
public class AbstractListPlugin extends AbstractFormPlugin
		implements SetFilterListener, CreateListColumnsListener, ListRowClickListener {

	@Override
	public void setFilter(SetFilterEvent e) {
	}

	/** A search in the list's filter container: the quick filters entered. */
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
	}

	@Override
	public void createListColumns(BeforeCreateListColumnsArgs args) {
	}
}
