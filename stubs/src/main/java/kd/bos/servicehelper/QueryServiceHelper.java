package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host's query service: flat rows of selected property paths ("model.number",
 * "entryentity.account.id", with an optional alias) read from the embedded database.
 */
public class QueryServiceHelper {

	private QueryServiceHelper() {
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return EntityStore.query(entityName, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		return EntityStore.query(entityName, selectFields, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		return EntityStore.query(entityName, selectFields, filters, orderBy, top);
	}

	/**
	 * The algoKey is ignored in this stub, so this form returns the same rows as the form without
	 * it; the host takes the key only as a label for the query.
	 */
	public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
			QFilter[] filters, String orderBy) {
		return EntityStore.query(entityName, selectFields, filters, orderBy, -1);
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = EntityStore.query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return EntityStore.exists(entityName, filters);
	}

	public static boolean exists(String entityName, Object pk) {
		return EntityStore.exists(entityName, new QFilter("id", "=", pk).toArray());
	}

	/**
	 * As with query, algoKey is dropped here and has no effect on the DataSet returned.
	 */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		return EntityStore.queryDataSet(entityName, selectFields, filters, orderBy, -1);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		return EntityStore.queryDataSet(entityName, selectFields, filters, orderBy, top);
	}

	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
		return EntityStore.queryIds(entityName, filters, orderBy, top);
	}

	public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBy,
			int top) {
		return EntityStore.queryIds(entityName, filters, orderBy, top);
	}
}
