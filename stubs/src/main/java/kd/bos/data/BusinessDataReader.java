package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;

/**
 * Stand-in of the host's low-level reader used inside operations.
 */
public class BusinessDataReader {

	private BusinessDataReader() {
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return EntityStore.loadSingle(type.getName(), pk);
	}
}
