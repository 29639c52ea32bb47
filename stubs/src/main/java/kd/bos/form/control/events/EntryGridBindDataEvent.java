package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in of the host's event of an entry grid binding its rows.
 */
public class EntryGridBindDataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient DynamicObjectCollection rows;

	public EntryGridBindDataEvent(Object source, DynamicObjectCollection rows) {
		super(source);
		this.rows = rows;
	}

	public DynamicObjectCollection getRows() {
		return rows;
	}
}
