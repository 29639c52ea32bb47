package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host's ORM handle.
 */
public class ORM {

	private ORM() {
	}

	public static ORM create() {
		return new ORM();
	}

	public DynamicObject newDynamicObject(String entityName) {
		return EntityStore.newObject(entityName);
	}

	public int count(String algoKey, String entityName, QFilter[] filters) {
		return EntityStore.queryIds(entityName, filters, null, -1).size();
	}

	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return EntityStore.query(entityName, selectFields, filters, null, -1);
	}
}
