package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;

/**
 * Stand-in of the host's direct save (no operation plug-ins): writes the objects and their entries.
 */
public class SaveServiceHelper {

	private SaveServiceHelper() {
	}

	public static DynamicObject[] save(DynamicObject[] objects) {
		return EntityStore.save(objects);
	}

	public static Object[] save(DynamicObjectType type, Object[] objects) {
		EntityStore.save(java.util.Arrays.copyOf(objects, objects.length, DynamicObject[].class));
		return java.util.Arrays.stream(objects).map(o -> ((DynamicObject) o).getPkValue()).toArray();
	}

	public static void update(DynamicObject[] objects) {
		EntityStore.save(objects);
	}

	public static void update(DynamicObject object) {
		EntityStore.save(new DynamicObject[]{object});
	}

	/** Drops the cached objects of an entity, after the code changed its rows with its own SQL. */
	public static void clearDataEntityCache(String entityName) {
		EntityStore.clearCache(entityName);
	}
}
