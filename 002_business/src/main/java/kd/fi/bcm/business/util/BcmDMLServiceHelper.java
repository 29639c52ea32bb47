package kd.fi.bcm.business.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Batch writes through the ORM: objects saved or deleted together, entries with them.
 */
public class BcmDMLServiceHelper {

	private BcmDMLServiceHelper() {
	}

	/** Deletes the entity's objects whose field holds one of the values; returns how many. */
	public static int batchDelete(String entityName, List<Object> values, String field) {
		// Null or empty returns 0 before any query, so an "in" filter without values is never
		// built.
		if (values == null || values.isEmpty()) {
			return 0;
		}
		return DeleteServiceHelper.delete(entityName, new QFilter[] { new QFilter(field, "in", values) });
	}

	/** Saves the objects (inserts the new ones, updates the others). */
	public static void batchSave(List<DynamicObject> objects) {
		// Null or empty does nothing; the save is never called with an empty array.
		if (objects == null || objects.isEmpty()) {
			return;
		}
		SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
	}
}
