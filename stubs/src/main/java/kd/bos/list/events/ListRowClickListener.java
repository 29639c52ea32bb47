package kd.bos.list.events;

/**
 * Stand-in of the host's listener of clicks on the rows of a list.
 */
public interface ListRowClickListener {

	default void listRowClick(ListRowClickEvent evt) {
	}

	default void listRowDoubleClick(ListRowClickEvent evt) {
	}
}
