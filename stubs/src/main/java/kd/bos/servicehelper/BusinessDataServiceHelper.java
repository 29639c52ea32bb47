package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host's business data service: whole objects of an entity, with their entries,
 * read from and written to the embedded database. The stand-in always reads every field; the
 * select lists are accepted as the host takes them. The "FromCache" forms keep the objects until
 * they are saved or deleted through the ORM or the entity's cache is cleared.
 */
public class BusinessDataServiceHelper {

	private BusinessDataServiceHelper() {
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return EntityStore.newObject(entityName);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return EntityStore.loadSingle(entityName, pk);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return EntityStore.loadSingle(type.getName(), pk);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return EntityStore.loadSingle(entityName, pk);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] objs = EntityStore.load(entityName, filters, null, 1);
		return objs.length == 0 ? null : objs[0];
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return EntityStore.load(entityName, filters, null, -1);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return EntityStore.load(entityName, filters, orderBy, -1);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
			int top) {
		return EntityStore.load(entityName, filters, orderBy, top);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return java.util.Arrays.stream(pks).map(pk -> EntityStore.loadSingle(type.getName(), pk))
				.filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return EntityStore.loadCached(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return EntityStore.loadCached(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		Map<Object, DynamicObject> objs = EntityStore.loadCached(entityName, filters, null);
		return objs.isEmpty() ? null : objs.values().iterator().next();
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingleFromCache(entityName, null, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
			QFilter[] filters) {
		return EntityStore.loadCached(entityName, filters, null);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
			QFilter[] filters, String orderBy) {
		return EntityStore.loadCached(entityName, filters, orderBy);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return EntityStore.loadCached(entityName, filters, null);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		Map<Object, DynamicObject> out = new LinkedHashMap<>();
		for (Object pk : pks) {
			DynamicObject o = EntityStore.loadCached(entityName, pk);
			if (o != null) {
				out.put(o.getPkValue(), o);
			}
		}
		return out;
	}

	public static void delete(DynamicObjectType type, Object[] pks) {
		EntityStore.delete(type.getName(), pks);
	}

	/**
	 * In this stub the type argument is ignored and only the objects are handed on, while the host
	 * saves the objects by the type it is given.
	 */
	public static Object[] save(DynamicObjectType type, DynamicObject[] objects) {
		EntityStore.save(objects);
		return java.util.Arrays.stream(objects).map(DynamicObject::getPkValue).toArray();
	}
}
