package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

/**
 * Stand-in of the host's event when a list builds its columns: the columns, which the plug-ins may
 * reorder, add to or remove.
 */
public class BeforeCreateListColumnsArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient List<IListColumn> listColumns;

	public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
		super(source);
		this.listColumns = listColumns;
	}

	public List<IListColumn> getListColumns() {
		return listColumns;
	}
}
