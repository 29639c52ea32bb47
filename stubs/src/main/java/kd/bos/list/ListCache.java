package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * Stand-in of the host's cache of a list: the rows of its current page and the rows selected.
 */
public class ListCache {

	private ListSelectedRowCollection currentListAllRowCollection = new ListSelectedRowCollection();
	private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
	private ListSelectedRow currentSelectedRow;

	public ListSelectedRowCollection getCurrentListAllRowCollection() {
		return currentListAllRowCollection;
	}

	void setCurrentListAllRowCollection(ListSelectedRowCollection rows) {
		currentListAllRowCollection = rows;
		selectedRows.clear();
		currentSelectedRow = null;
	}

	ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	ListSelectedRow getCurrentSelectedRow() {
		return currentSelectedRow;
	}

	void setCurrentSelectedRow(ListSelectedRow row) {
		currentSelectedRow = row;
	}
}
