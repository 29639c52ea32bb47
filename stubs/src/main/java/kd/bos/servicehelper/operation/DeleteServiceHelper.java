package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host's direct delete (no operation plug-ins).
 */
public class DeleteServiceHelper {

	private DeleteServiceHelper() {
	}

	public static int delete(DynamicObjectType type, Object[] pks) {
		return EntityStore.delete(type.getName(), pks);
	}

	public static int delete(String entityName, QFilter[] filters) {
		return EntityStore.delete(entityName, filters);
	}
}
