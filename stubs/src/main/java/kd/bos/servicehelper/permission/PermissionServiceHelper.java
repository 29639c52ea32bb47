package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in of the host's permission service. A user holds a permission item of an entity in an
 * application on a dimension object (a model, an org):
 * <ul>
 * <li>directly: perm_userperm (user, org = the object's id, dimtype = the dimension type's code)
 * with entry rows (bizapp, entitytype, permitem);</li>
 * <li>through a role: perm_userrole (user, role, org, dimtype = the entity of the objects,
 * includesub: also on the objects below it) and the role's rows (entitytype, permitem) in the
 * role's application (perm_role.bizdomain).</li>
 * </ul>
 * A direct permission that names no application holds in every application, one that names no
 * dimension type on the object with its id of any type.
 * A dimension type's code (perm_dimtype, e.g. DIM_BCM_MODEL) stands for the entity of its objects
 * (bcm_model); a code without a row is the entity itself. A super user has every permission. The
 * permissions of a user are read once and kept until this service changes them or
 * {@link #clearAllCache()} is called, as the host caches them: writes through the ORM alone are seen
 * after the cache is cleared.
 */
public class PermissionServiceHelper {

	/** One permission a user holds. */
	private static final class Grant {
		final String dimEntity;
		final long dimObjId;
		final String appId;
		final String entity;
		final String permItem;

		Grant(String dimEntity, long dimObjId, String appId, String entity, String permItem) {
			this.dimEntity = dimEntity;
			this.dimObjId = dimObjId;
			this.appId = appId;
			this.entity = entity;
			this.permItem = permItem;
		}

		/** Whether the permission is on an object of the dimension (one of no dimension on any). */
		boolean ofDimension(String entity) {
			return dimEntity.isEmpty() || dimEntity.equals(entity);
		}

		/** Whether the permission holds in the application (one of no application holds in all). */
		boolean inApp(String app) {
			return appId == null || appId.isEmpty() || "0".equals(appId) || appId.equals(app);
		}
	}

	private static final Map<Long, List<Grant>> GRANTS = new ConcurrentHashMap<>();

	private PermissionServiceHelper() {
	}

	/** Forgets every user's permissions read so far. */
	public static void clearAllCache() {
		GRANTS.clear();
	}

	/**
	 * Gives the users the role on the objects (user id -> object ids) of the dimension type. With
	 * isAdd the objects are added to what the users have; without, they replace the users' objects
	 * of the role and type. includeSubOrgs (may be null) says per object whether the role also
	 * holds on the objects below it. A role that does not exist is refused.
	 */
	public static void roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> userOrgs,
			Map<Long, Boolean> includeSubOrgs, boolean isAdd) {
		if (roleId == null || !QueryServiceHelper.exists("perm_role", roleId)) {
			throw new KDBizException("role " + roleId + " does not exist");
		}
		String dimEntity = dimEntity(dimType);
		List<DynamicObject> added = new ArrayList<>();
		for (Map.Entry<Long, List<Long>> e : userOrgs.entrySet()) {
			QFilter[] mine = new QFilter[]{new QFilter("user", "=", e.getKey()), new QFilter("role", "=", roleId),
					new QFilter("dimtype", "=", dimEntity)};
			if (!isAdd) {
				DeleteServiceHelper.delete("perm_userrole", mine);
			}
			for (Long org : e.getValue()) {
				if (QueryServiceHelper.exists("perm_userrole",
						new QFilter[]{mine[0], mine[1], mine[2], new QFilter("org", "=", org)})) {
					continue;
				}
				DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
				row.set("user", e.getKey());
				row.set("role", roleId);
				row.set("org", org);
				row.set("dimtype", dimEntity);
				row.set("includesub", includeSubOrgs != null && Boolean.TRUE.equals(includeSubOrgs.get(org)));
				added.add(row);
			}
		}
		SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
		clearAllCache();
	}

	/**
	 * Gives the user permission items on the object of the dimension type: application id ->
	 * entity -> permission item ids. With isAdd they are added to what the user has; without, they
	 * replace the user's items of those applications on the object.
	 */
	public static void userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
			Map<String, Map<String, List<String>>> appEntityPermItems, boolean isAdd) {
		DynamicObject perm = BusinessDataServiceHelper.loadSingle("perm_userperm", "id",
				new QFilter[]{new QFilter("user", "=", userId), new QFilter("org", "=", dimObjId),
						new QFilter("dimtype", "=", dimType)});
		if (perm == null) {
			perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
			perm.set("user", userId);
			perm.set("org", dimObjId);
			perm.set("dimtype", dimType);
		}
		DynamicObjectCollection rows = perm.getDynamicObjectCollection("entryentity");
		if (!isAdd) {
			rows.removeIf(r -> appEntityPermItems.containsKey(r.getString("bizapp_id")));
		}
		Set<String> held = new HashSet<>();
		for (DynamicObject r : rows) {
			held.add(r.getString("bizapp_id") + "|" + r.getString("entitytype_id") + "|" + r.getString("permitem_id"));
		}
		for (Map.Entry<String, Map<String, List<String>>> app : appEntityPermItems.entrySet()) {
			for (Map.Entry<String, List<String>> entity : app.getValue().entrySet()) {
				for (String item : entity.getValue()) {
					if (held.add(app.getKey() + "|" + entity.getKey() + "|" + item)) {
						DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
						row.set("bizapp", app.getKey());
						row.set("entitytype", entity.getKey());
						row.set("permitem", item);
						rows.add(row);
					}
				}
			}
		}
		SaveServiceHelper.save(new DynamicObject[]{perm});
		clearAllCache();
	}

	/** The users who hold some permission in the application, directly or through a role of it. */
	public static Set<Long> getAppUser(String appId) {
		return DB.query(null, "select h.fuserid from t_perm_userperm h join t_perm_userpermdetail d on d.fid = h.fid"
				+ " where d.fbizappid = ? union select ur.fuserid from t_perm_userrole ur"
				+ " join t_perm_role r on r.fid = ur.froleid where r.fbizdomain = ?", new Object[]{appId, appId}, rs -> {
					Set<Long> users = new LinkedHashSet<>();
					while (rs.next()) {
						users.add(rs.getLong(1));
					}
					return users;
				});
	}

	/** The objects on which the user holds the permission item of the entity in the application. */
	public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
		if (SuperUserCache.isSuperUser(userId)) {
			return new HasPermDimObjResult(true, new ArrayList<>());
		}
		Set<Long> ids = new LinkedHashSet<>();
		for (Grant g : grants(userId)) {
			if (g.inApp(appId) && Objects.equals(g.entity, entityNum)
					&& Objects.equals(g.permItem, permItemId)) {
				ids.add(g.dimObjId);
			}
		}
		return new HasPermDimObjResult(false, ids);
	}

	/** The objects of the dimension type on which the user holds any permission. */
	public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
		if (SuperUserCache.isSuperUser(userId)) {
			return new HasPermDimObjResult(true, new ArrayList<>());
		}
		String dimEntity = dimEntity(dimType);
		Set<Long> ids = new LinkedHashSet<>();
		for (Grant g : grants(userId)) {
			if (g.ofDimension(dimEntity)) {
				ids.add(g.dimObjId);
			}
		}
		return new HasPermDimObjResult(false, ids);
	}

	/** 1 when the user holds the permission item of the entity in the application on the object, else 0. */
	public static int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum,
			String permItemId) {
		if (SuperUserCache.isSuperUser(userId)) {
			return 1;
		}
		String dimEntity = dimEntity(dimType);
		for (Grant g : grants(userId)) {
			if (g.dimObjId == dimObjId && g.ofDimension(dimEntity) && g.inApp(appId)
					&& Objects.equals(g.entity, entityNum) && Objects.equals(g.permItem, permItemId)) {
				return 1;
			}
		}
		return 0;
	}

	private static List<Grant> grants(long userId) {
		return GRANTS.computeIfAbsent(userId, PermissionServiceHelper::readGrants);
	}

	private static List<Grant> readGrants(long userId) {
		List<Grant> grants = new ArrayList<>();
		DB.query(null, "select h.forgid, h.fdimtype, d.fbizappid, d.fentitytypeid, d.fpermitemid from t_perm_userperm h"
				+ " join t_perm_userpermdetail d on d.fid = h.fid where h.fuserid = ?", new Object[]{userId}, rs -> {
					while (rs.next()) {
						grants.add(new Grant(dimEntity(rs.getString(2)), rs.getLong(1), rs.getString(3), rs.getString(4),
								rs.getString(5)));
					}
					return null;
				});
		List<Object[]> roleRows = DB.query(null, "select ur.forgid, ur.fdimtype, ur.fincludesub, r.fbizdomain,"
				+ " rp.fentitytypeid, rp.fpermitemid from t_perm_userrole ur join t_perm_role r on r.fid = ur.froleid"
				+ " join t_perm_roleperm rp on rp.fid = r.fid where ur.fuserid = ?", new Object[]{userId}, rs -> {
					List<Object[]> l = new ArrayList<>();
					while (rs.next()) {
						l.add(new Object[]{rs.getLong(1), rs.getString(2), "1".equals(rs.getString(3)), rs.getString(4),
								rs.getString(5), rs.getString(6)});
					}
					return l;
				});
		for (Object[] r : roleRows) {
			String dimEntity = dimEntity((String) r[1]);
			Collection<Long> objects = Boolean.TRUE.equals(r[2]) ? withDescendants(dimEntity, (Long) r[0])
					: java.util.Collections.singleton((Long) r[0]);
			for (Long id : objects) {
				grants.add(new Grant(dimEntity, id, (String) r[3], (String) r[4], (String) r[5]));
			}
		}
		return grants;
	}

	/** The object and, when its entity has a parent field, every object below it. */
	private static Collection<Long> withDescendants(String entity, Long id) {
		Set<Long> all = new LinkedHashSet<>();
		all.add(id);
		if (EntityStore.type(entity).getProperty("parent") == null) {
			return all;
		}
		Set<Long> level = java.util.Collections.singleton(id);
		while (!level.isEmpty()) {
			Set<Long> next = new LinkedHashSet<>();
			for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("parent", "in", level)})) {
				if (all.add(row.getLong("id"))) {
					next.add(row.getLong("id"));
				}
			}
			level = next;
		}
		return all;
	}

	/** The entity of the objects of a dimension type (its code, or an entity number). */
	private static String dimEntity(String dimType) {
		if (dimType == null) {
			return "";
		}
		String entity = DB.query(null, "select fentity from t_perm_dimtype where fid = ?", new Object[]{dimType},
				rs -> rs.next() ? rs.getString(1) : null);
		return entity == null ? dimType : entity;
	}
}
