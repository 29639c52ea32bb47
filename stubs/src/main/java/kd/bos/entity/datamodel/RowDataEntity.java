package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the host's entry row handle: a row's index and its object.
 */
public class RowDataEntity {

	private final int rowIndex;
	private final DynamicObject dataEntity;

	public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
		this.rowIndex = rowIndex;
		this.dataEntity = dataEntity;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}
}
