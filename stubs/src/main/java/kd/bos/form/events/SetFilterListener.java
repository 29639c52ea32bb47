package kd.bos.form.events;

/**
 * Stand-in of the host's listener that sets the filter of a list before it reads its rows.
 */
public interface SetFilterListener {

	void setFilter(SetFilterEvent evt);
}
