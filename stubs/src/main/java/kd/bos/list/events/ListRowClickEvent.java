package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * Stand-in of the host's click on a row of a list: the row clicked.
 */
public class ListRowClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient ListSelectedRow currentListSelectedRow;

	public ListRowClickEvent(Object source, ListSelectedRow currentListSelectedRow) {
		super(source);
		this.currentListSelectedRow = currentListSelectedRow;
	}

	public ListSelectedRow getCurrentListSelectedRow() {
		return currentListSelectedRow;
	}

	public int getRow() {
		return currentListSelectedRow == null ? -1 : currentListSelectedRow.getRowKey();
	}
}
