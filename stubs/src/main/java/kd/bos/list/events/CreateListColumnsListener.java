package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

/**
 * Stand-in of the host's listener called when a list builds its columns.
 */
public interface CreateListColumnsListener {

	void createListColumns(BeforeCreateListColumnsArgs args);
}
