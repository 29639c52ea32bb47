package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the host's data entity as a validator sees it: the object and its place among the
 * data entities of the operation.
 */
public class ExtendedDataEntity {

	private final DynamicObject dataEntity;
	private final int dataEntityIndex;

	public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
		this.dataEntity = dataEntity;
		this.dataEntityIndex = dataEntityIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/** The value of a property (or property path) of the data entity. */
	public Object getValue(String key) {
		return dataEntity.get(key);
	}

	/** The index of the data entity among those the operation was called with. */
	public int getDataEntityIndex() {
		return dataEntityIndex;
	}
}
