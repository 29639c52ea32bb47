package kd.fi.bcm.business.permission.permclass;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;

/**
 * Permission classes: a model puts objects of an entity (members, templates, adjustments...) in
 * classes (bcm_permclass_entity) and gives users or user groups a permission on a class
 * (bcm_permclass_user). A user's permission on an object in a class is the widest one the user or
 * the user's groups have on the class; without any the object is not accessible to the user.
 * Objects in no class are not restricted by classes.
 */
public class PermClassEntityHelper {

	/** A permission on a class, by the code the maps are keyed with. */
	public enum PermClassEnum {
		/**
		 * The codes are compared as strings, and "1" < "2" < "3" makes compareTo pick the wider
		 * permission; a new code must keep that order.
		 */
		NOPERM("1"), READONLY("2"), READWRITE("3");

		private final String value;

		PermClassEnum(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private PermClassEntityHelper() {
	}

	private static final String PERMCLASS_ENTITY = "bcm_permclass_entity";

	/** Lets the permission-class field pick the classes of the model only. */
	public static void setPermClassFilter(kd.bos.form.field.BasedataEdit permClassEdit, Object modelId) {
		permClassEdit.setQFilter(new QFilter("model", "=", ConvertUtil.convertObjToLong(modelId)));
	}

	/**
	 * Lets the permission-class field of a financial data page pick the classes of the financial
	 * data model only (the classes whose model field, e.g. "fidmmodel", names it).
	 */
	public static void setPermClassFilter(kd.bos.form.field.BasedataEdit permClassEdit, Long dmModelId,
			String modelField, String appId) {
		// A null model filters on 0 rather than passing null into the filter; appId plays no part.
		permClassEdit.setQFilter(new QFilter(modelField, "=", dmModelId == null ? 0L : dmModelId));
	}

	/**
	 * Keeps the class the object's permission-class field names for an object of a financial data
	 * model (its "model" field): bcm_permclass_entity of its entity and id, with the model in the
	 * model field (e.g. "fidmmodel"); an empty field drops the object's class.
	 */
	public static void saveDiscPermClass(DynamicObject data, String modelField, String appId) {
		DynamicObject record = getPermissionClassEntity(data);
		// The field is checked first, so an entity without a permclass field counts as having no
		// class.
		Object permClass = data.getDynamicObjectType().getProperty("permclass") == null ? null : data.get("permclass");
		long classId = ConvertUtil.convertObjToLong(permClass instanceof DynamicObject ? ((DynamicObject) permClass).getPkValue() : permClass);
		// An empty field converts to 0: the object's record is dropped and nothing is saved.
		if (classId == 0L) {
			if (record != null) {
				kd.bos.servicehelper.operation.DeleteServiceHelper.delete(record.getDynamicObjectType(), new Object[] { record.getPkValue() });
			}
			return;
		}
		Object model = data.get("model");
		long modelId = ConvertUtil.convertObjToLong(model instanceof DynamicObject ? ((DynamicObject) model).getPkValue() : model);
		// The found record holds only the fields it was queried with, so it is loaded in full by
		// its id before it is changed and saved.
		record = record == null ? kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(PERMCLASS_ENTITY)
				: kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(record.getPkValue(), PERMCLASS_ENTITY);
		record.set("entityname", data.getDynamicObjectType().getName());
		record.set("entityid", ConvertUtil.convertObjToLong(data.getPkValue()));
		// The model goes into the named field (e.g. "fidmmodel"), not into "model".
		record.set(modelField, modelId);
		record.set("permclass", classId);
		kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { record });
	}

	/**
	 * The user's permission code (PermClassEnum: "1" none, "2" read, "3" read and write) to the ids
	 * of the entity's objects of the financial data model that are in classes (fidmmodel); every
	 * code is in the map, with no ids when none has it.
	 */
	public static Map<String, Set<Long>> getDiscPermissionMap(String entityName, Long dmModelId, Long userId, String appNum) {
		Map<String, Set<Long>> map = new HashMap<>();
		for (PermClassEnum e : PermClassEnum.values()) {
			// Each code gets an empty set up front, so callers can read any code without a null
			// check.
			map.put(e.getValue(), new java.util.LinkedHashSet<>());
		}
		Map<Long, Long> classOfObject = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query(PERMCLASS_ENTITY, "entityid,permclass", new QFilter[] {
				new QFilter("fidmmodel", "=", dmModelId == null ? 0L : dmModelId), new QFilter("entityname", "=", entityName) })) {
			// An object with several records keeps the class of the last one read.
			classOfObject.put(row.getLong("entityid"), row.getLong("permclass"));
		}
		// No object of the entity is in a class: the user and group queries are skipped.
		if (classOfObject.isEmpty()) {
			return map;
		}
		Set<Long> holders = UserDistributeServiceHelper.queryAllGroupByUserId(userId == null ? 0L : userId);
		// The user's own grants count together with those of its groups; a null user is looked up
		// as 0.
		holders.add(userId == null ? 0L : userId);
		Map<Long, String> permOfClass = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_permclass_user", "permclass,permission",
				new QFilter[] { new QFilter("permclass", "in", classOfObject.values()), new QFilter("users", "in", holders) })) {
			// Several grants on one class keep the widest: "2" and "3" give "3".
			permOfClass.merge(row.getLong("permclass"), row.getString("permission"), (a, b) -> a.compareTo(b) >= 0 ? a : b);
		}
		// A class granted to none of the holders puts its objects under "1" (no permission).
		classOfObject.forEach((id, cls) -> map.get(permOfClass.getOrDefault(cls, PermClassEnum.NOPERM.getValue())).add(id));
		return map;
	}

	/**
	 * Shows the class of the form's object (bcm_permclass_entity of its entity and id) in its
	 * permission-class field; a new object (isNew) has none, so the field is cleared.
	 */
	public static void loadPermClass(kd.bos.entity.datamodel.IDataModel model, long modelId, boolean isNew) {
		DynamicObject data = model.getDataEntity();
		DynamicObject record = isNew ? null : QueryServiceHelper.queryOne(PERMCLASS_ENTITY, "permclass",
				new QFilter[] { new QFilter("model", "=", modelId),
						new QFilter("entityname", "=", data.getDynamicObjectType().getName()),
						new QFilter("entityid", "=", ConvertUtil.convertObjToLong(data.getPkValue())) });
		// A missing record or a class id of 0 both clear the field rather than showing id 0.
		model.setValue("permclass", record == null || record.getLong("permclass") == 0L ? null : record.getLong("permclass"));
	}

	/**
	 * Keeps the class the object's permission-class field names (bcm_permclass_entity of its
	 * entity and id in the model); an empty field drops the object's class.
	 */
	public static void savePermClass(DynamicObject data, long modelId) {
		DynamicObject record = getPermissionClassEntity(data);
		Object permClass = data.getDynamicObjectType().getProperty("permclass") == null ? null : data.get("permclass");
		long classId = ConvertUtil.convertObjToLong(permClass instanceof DynamicObject ? ((DynamicObject) permClass).getPkValue() : permClass);
		if (classId == 0L) {
			if (record != null) {
				kd.bos.servicehelper.operation.DeleteServiceHelper.delete(record.getDynamicObjectType(), new Object[] { record.getPkValue() });
			}
			return;
		}
		// A found record keeps its entity name and id; only its model and class are set.
		if (record == null) {
			record = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(PERMCLASS_ENTITY);
			record.set("entityname", data.getDynamicObjectType().getName());
			record.set("entityid", ConvertUtil.convertObjToLong(data.getPkValue()));
		}
		record.set("model", modelId);
		record.set("permclass", classId);
		kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { record });
	}

	/**
	 * Keeps the class (a bcm_permclass object, null for none) of the object of the entity and id in
	 * the model; no class drops the object's class.
	 */
	public static void savePermClass(String entityName, long entityId, long modelId, DynamicObject permClass) {
		// Looked up by entity name and id only, not by model, so the object has one record
		// whichever model it is saved in.
		DynamicObject record = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(PERMCLASS_ENTITY, "id",
				new QFilter[] { new QFilter("entityname", "=", entityName), new QFilter("entityid", "=", entityId) });
		if (permClass == null) {
			if (record != null) {
				kd.bos.servicehelper.operation.DeleteServiceHelper.delete(PERMCLASS_ENTITY,
						new QFilter("id", "=", record.getPkValue()).toArray());
			}
			return;
		}
		record = record == null ? kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(PERMCLASS_ENTITY)
				: kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(record.getPkValue(), PERMCLASS_ENTITY);
		record.set("entityname", entityName);
		record.set("entityid", entityId);
		record.set("model", modelId);
		// Only the class's primary key is stored.
		record.set("permclass", permClass.getPkValue());
		kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { record });
	}

	/** The record of the object's class (bcm_permclass_entity of its entity and id); null when it is in no class. */
	public static DynamicObject getPermissionClassEntity(DynamicObject data) {
		return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(PERMCLASS_ENTITY, "id,model,entityname,entityid,permclass",
				new QFilter[] { new QFilter("entityname", "=", data.getDynamicObjectType().getName()),
						new QFilter("entityid", "=", ConvertUtil.convertObjToLong(data.getPkValue())) });
	}

	/** The user's permission code (PermClassEnum) -> the ids of the entity's objects in classes of the model. */
	public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId, String userId) {
		return permissionMap(entityName, modelId, userId, null);
	}

	/** The user's permission code (PermClassEnum) -> the ids of the entity's objects in classes of the model. */
	public static ArrayListMultimap<String, Long> getPermissionMap(String entityName, String modelId, String userId) {
		// Reads every object of the entity in the model; no id list is applied.
		return permissionMap(entityName, modelId, userId, null);
	}

	/** As {@link #getPermissionMapBatch(String, String, String)}, for the objects with the ids only. */
	public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId,
			String userId, List<Long> ids) {
		return permissionMap(entityName, modelId, userId, ids);
	}

	private static ArrayListMultimap<String, Long> permissionMap(String entityName, String modelId, String userId,
			Collection<Long> ids) {
		ArrayListMultimap<String, Long> map = ArrayListMultimap.create();
		// An empty id list gives an empty map, while null means no id filter at all; the two must
		// not be confused.
		if (ids != null && ids.isEmpty()) {
			return map;
		}
		QFilter filter = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId)).and("entityname", "=", entityName);
		if (ids != null) {
			filter.and("entityid", "in", ids);
		}
		Map<Long, Long> classOfObject = new HashMap<>();
		// Several records for one object: the last one read wins.
		for (DynamicObject row : QueryServiceHelper.query("bcm_permclass_entity", "entityid,permclass",
				filter.toArray())) {
			classOfObject.put(row.getLong("entityid"), row.getLong("permclass"));
		}
		if (classOfObject.isEmpty()) {
			return map;
		}
		long user = ConvertUtil.convertStrToLong(userId);
		Set<Long> holders = UserDistributeServiceHelper.queryAllGroupByUserId(user);
		holders.add(user);
		Map<Long, String> permOfClass = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_permclass_user", "permclass,permission",
				new QFilter[] { new QFilter("permclass", "in", classOfObject.values()),
						new QFilter("users", "in", holders) })) {
			permOfClass.merge(row.getLong("permclass"), row.getString("permission"),
					(a, b) -> a.compareTo(b) >= 0 ? a : b);
		}
		for (Map.Entry<Long, Long> e : classOfObject.entrySet()) {
			// Each object is listed once, under the code the user holds on its class.
			map.put(permOfClass.getOrDefault(e.getValue(), PermClassEnum.NOPERM.getValue()), e.getKey());
		}
		return map;
	}

	/**
	 * The permission code (PermClassEnum: "1" none, "2" read, "3" read and write) the user (of the
	 * user type, "user"; or a group the user is in) holds on the permission class: the widest one
	 * given; "1" when none is.
	 */
	public static String getDataPermission(String userId, String userType, String permClassId, String modelId) {
		long user = ConvertUtil.convertStrToLong(userId);
		Set<Long> holders = UserDistributeServiceHelper.queryAllGroupByUserId(user);
		holders.add(user);
		// Starts at "1", so no grant means no permission; only a higher code replaces it, and a
		// null code is skipped.
		String permission = PermClassEnum.NOPERM.getValue();
		for (DynamicObject row : QueryServiceHelper.query("bcm_permclass_user", "permission", new QFilter[] {
				new QFilter("permclass", "=", ConvertUtil.convertStrToLong(permClassId)), new QFilter("users", "in", holders) })) {
			String p = row.getString("permission");
			if (p != null && p.compareTo(permission) > 0) {
				permission = p;
			}
		}
		return permission;
	}

	/**
	 * Keeps the class the object's permission-class field names (see savePermClass) and logs the
	 * assignment in the model: the kind of object, its number and the class (or that it has none).
	 */
	public static void savePermClassAndLog(DynamicObject data, long modelId, String appId,
			kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum kind) {
		savePermClass(data, modelId);
		Object permClass = data.getDynamicObjectType().getProperty("permclass") == null ? null : data.get("permclass");
		DynamicObject cls = permClass instanceof DynamicObject ? (DynamicObject) permClass : null;
		// An entity without a number field logs its primary key instead.
		String number = data.getDynamicObjectType().getProperty("number") == null ? String.valueOf(data.getPkValue())
				: data.getString("number");
		kd.fi.bcm.business.util.OperationLogUtil.writeOperationLog(
				kd.bos.dataentity.resource.ResManager.loadKDString("分配权限类", "PermClassEntityHelper_0", "fi-bcm-business"),
				String.format("%s %s: %s", kind.getName(), number, cls == null ? "-" : cls.getString("number")), modelId,
				data.getDynamicObjectType().getName());
	}

	/**
	 * As savePermClassAndLog(data, modelId, appId, kind) for an object that names its class in the
	 * field of the key (a bcm_permclass object or id; empty: no class).
	 */
	public static void savePermClassAndLog(DynamicObject data, long modelId, String appId,
			kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum kind, String permField) {
		Object value = data.getDynamicObjectType().getProperty(permField) == null ? null : data.get(permField);
		long classId = ConvertUtil.convertObjToLong(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
		// The class is loaded in full so that its key can be saved and its number logged; id 0
		// gives null, which drops the object's class.
		DynamicObject cls = classId == 0L ? null : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(classId, "bcm_permclass");
		savePermClass(data.getDynamicObjectType().getName(), ConvertUtil.convertObjToLong(data.getPkValue()), modelId, cls);
		String number = data.getDynamicObjectType().getProperty("number") == null ? String.valueOf(data.getPkValue())
				: data.getString("number");
		kd.fi.bcm.business.util.OperationLogUtil.writeOperationLog(
				kd.bos.dataentity.resource.ResManager.loadKDString("分配权限类", "PermClassEntityHelper_0", "fi-bcm-business"),
				String.format("%s %s: %s", kind.getName(), number, cls == null ? "-" : cls.getString("number")), modelId,
				data.getDynamicObjectType().getName());
	}

	/**
	 * The user groups related to the groups (ids as texts): the groups kept below them, at any
	 * depth, as ids in text.
	 */
	public static Set<String> getRelGroupIds(Set<String> groupIds) {
		Set<String> related = new java.util.HashSet<>();
		Set<Long> level = new java.util.HashSet<>();
		for (String id : groupIds) {
			// Each id must be numeric text; anything else throws NumberFormatException.
			level.add(Long.valueOf(id));
		}
		// Goes down one level of children per query until a level has none; the given groups are
		// left out unless they are found below another given group.
		while (!level.isEmpty()) {
			Set<Long> next = new java.util.HashSet<>();
			for (DynamicObject row : QueryServiceHelper.query("bos_usergroup", "id",
					new QFilter[] { new QFilter("parent", "in", level) })) {
				// add is false for a group already found, so that group is not queried again and a
				// loop in the parent links ends.
				if (related.add(String.valueOf(row.getLong("id")))) {
					next.add(row.getLong("id"));
				}
			}
			level = next;
		}
		return related;
	}

	/**
	 * Whether the user (by itself or a group it is in) holds the flow step (its id) among the
	 * approval levels of the permission class (bcm_auth_info, level1-level14).
	 */
	public static boolean isAuth(long userId, long permClassId, String flowStepId) {
		Set<Long> holders = new java.util.HashSet<>();
		holders.add(userId);
		holders.addAll(kd.fi.bcm.business.permission.UserDistributeServiceHelper.queryAllGroupByUserId(userId));
		StringBuilder fields = new StringBuilder("id");
		// Selects "id,level1,...,level14", the fourteen approval levels.
		for (int i = 1; i <= 14; i++) {
			fields.append(",level").append(i);
		}
		for (DynamicObject auth : QueryServiceHelper.query("bcm_auth_info", fields.toString(), new QFilter[] {
				new QFilter("authclass", "=", permClassId), new QFilter("users", "in", holders) })) {
			for (int i = 1; i <= 14; i++) {
				// A null step never matches, so it gives false.
				if (flowStepId != null && flowStepId.equals(auth.getString("level" + i))) {
					return true;
				}
			}
		}
		return false;
	}
}
