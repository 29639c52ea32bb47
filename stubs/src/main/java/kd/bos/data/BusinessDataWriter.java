package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host's low-level writer used inside operations.
 */
public class BusinessDataWriter {

	private BusinessDataWriter() {
	}

	/** Saves the objects (new ones get their ids) and gives them back. */
	public static Object[] save(DynamicObjectType type, Object[] objects) {
		return EntityStore.save(java.util.Arrays.copyOf(objects, objects.length, DynamicObject[].class));
	}

	public static void update(DynamicObjectType type, Object[] objects) {
		save(type, objects);
	}

	/** Deletes the given objects (or objects with the given ids). */
	public static void delete(DynamicObjectType type, Object[] objects) {
		Object[] pks = java.util.Arrays.stream(objects)
				.map(o -> o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o).toArray();
		EntityStore.delete(type.getName(), pks);
	}

	public static void delete(String entityName, QFilter[] filters) {
		EntityStore.delete(entityName, filters);
	}
}
