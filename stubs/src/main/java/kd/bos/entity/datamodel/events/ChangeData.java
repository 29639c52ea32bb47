package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the host's record of one value change: the row, the object changed, the old and
 * new values.
 */
public class ChangeData {

	private final int rowIndex;
	private final DynamicObject dataEntity;
	private final Object oldValue;
	private final Object newValue;

	public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
		this.rowIndex = rowIndex;
		this.dataEntity = dataEntity;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	/** The entry row changed; -1 for a header field. */
	public int getRowIndex() {
		return rowIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
