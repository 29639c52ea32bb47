package kd.fi.bcm.business.serviceHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Permissions on models and their members: who manages an application, who administers a model,
 * the roles a user holds on a model, the current user's permissions on members, and the caches of
 * member permissions.
 */
public class MemberPermHelper {

	private MemberPermHelper() {
	}

	/**
	 * Whether the current user manages the application: the application's managers are the users
	 * bcm_appmanager lists for its index.
	 */
	public static boolean isManager(ApplicationTypeEnum application) {
		// A null application has no index to match, so nobody counts as its manager.
		if (application == null) {
			return false;
		}
		return QueryServiceHelper.exists("bcm_appmanager",
				new QFBuilder("apptype", "=", application.getOIndex())
						.add("user", "=", RequestContext.get().getCurrUserId()).toArray());
	}

	/**
	 * The models the current user administers (the relaxed models, where the user's member
	 * permissions are not checked): the models whose administrators (bcm_modelperm) name the user
	 * or one of the user's groups.
	 */
	public static Set<Long> getLimitedModelListByUser() {
		Set<Long> models = new HashSet<>();
		// A model named by several entries (the user and one of the user's groups, say) is
		// collected once, since the result is a set.
		for (DynamicObject row : QueryServiceHelper.query("bcm_modelperm", "model",
				new QFilter[] { new QFilter("modelpermentry.eusers", "in", userAndGroups(RequestContext.get().getCurrUserId())) })) {
			// A row whose model is 0 names no model and is left out.
			if (row.getLong("model") != 0L) {
				models.add(row.getLong("model"));
			}
		}
		return models;
	}

	/** Whether the current user (or one of the user's groups) administers the model (bcm_modelperm). */
	public static boolean isModelManager(long modelId) {
		// Each call runs the whole query again; a loop over models should take
		// getLimitedModelListByUser once and test the set.
		return getLimitedModelListByUser().contains(modelId);
	}

	/** Whether the user (or one of the user's groups) administers the model (bcm_modelperm). */
	public static boolean ifUserHasRootPermByModel(long userId, String modelId) {
		// The model id comes as text and is turned into a long before it is matched.
		return QueryServiceHelper.exists("bcm_modelperm",
				new QFilter[] { new QFilter("model", "=", LongUtil.toLong(modelId)),
						new QFilter("modelpermentry.eusers", "in", userAndGroups(userId)) });
	}

	/** The ids of the roles the user holds on the model (the host's perm_userrole). */
	public static Set<String> getRolesByUIdMId(long userId, long modelId) {
		Set<String> roles = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "role",
				new QFilter[] { new QFilter("user", "=", userId), new QFilter("org", "=", modelId) })) {
			roles.add(row.getString("role"));
		}
		return roles;
	}

	/**
	 * The current user's permission on each of the members (ids of the member-tree entity) of the
	 * model's dimension; a member the tree does not hold has none.
	 */
	public static Map<Long, PermEnum> getPermByMemberIds(String entityName, Long modelId, Set<Long> memberIds,
			Long dimensionId) {
		PermissionService service = PermissionServiceImpl.getInstance();
		Set<Long> write = service.matchWritePermMembers(modelId, dimensionId, entityName, memberIds);
		Set<Long> read = service.matchReadPermMembers(modelId, dimensionId, entityName, memberIds);
		// A TreeMap, so the result runs in ascending member id. Every requested id gets an entry,
		// even one neither check returns.
		Map<Long, PermEnum> perms = new TreeMap<>();
		for (Long id : memberIds) {
			// Write is tested first, so a member both checks return is READWRITE. One in neither
			// is NOPERM, never left out.
			perms.put(id, write.contains(id) ? PermEnum.READWRITE : read.contains(id) ? PermEnum.READONLY : PermEnum.NOPERM);
		}
		return perms;
	}

	/** The ids of the members of the model's dimension (kept in the member-tree entity) the current user may write. */
	public static Set<Long> getWritePermissionIds(String entityName, long dimensionId, long modelId) {
		// The write check is asked of every member the model's dimension has in the member-tree
		// entity.
		return PermissionServiceImpl.getInstance().matchWritePermMembers(modelId, dimensionId, entityName,
				memberIds(entityName, dimensionId, modelId));
	}

	/** The current user's permission (PermEnum value) on each member of the model's dimension, by member id. */
	public static Map<Long, Integer> getMemberPermission(String entityName, long dimensionId, long modelId) {
		// Keyed and ordered like getPermByMemberIds, with each PermEnum turned into its integer
		// value.
		Map<Long, Integer> perms = new TreeMap<>();
		getPermByMemberIds(entityName, modelId, memberIds(entityName, dimensionId, modelId), dimensionId)
				.forEach((id, perm) -> perms.put(id, perm.getValue()));
		return perms;
	}

	private static Set<Long> memberIds(String entityName, long dimensionId, long modelId) {
		Set<Long> ids = new HashSet<>();
		// Empty when the model's dimension has no members; the permission checks then get an empty
		// set.
		for (DynamicObject row : QueryServiceHelper.query(entityName, "id",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId) })) {
			ids.add(row.getLong("id"));
		}
		return ids;
	}

	private static Set<Long> userAndGroups(long userId) {
		Set<Long> holders = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
		// The user's own id joins the groups, so an entry naming the user directly matches as well
		// as one naming a group.
		holders.add(userId);
		return holders;
	}

	/**
	 * The filter (on the field, e.g. "id") of the models the current user may build on in the
	 * application: every model of the model entity the permission entity belongs to (bcm_model for
	 * bcm_modelperm..., epm_model for epm_modelperm) for a super user or a manager of the
	 * application, else those the user or the user's groups administer (bcm_modelperm; epm_modelperm
	 * for budget models).
	 */
	public static QFilter getModelPermFilter(String field, String permEntity, ApplicationTypeEnum application) {
		// The prefix picks the model entity: "epm_..." reads epm_model and epm_modelperm, anything
		// else (also null) bcm_model and bcm_modelperm.
		boolean epm = permEntity != null && permEntity.startsWith("epm_");
		Set<Long> models = new HashSet<>();
		long userId = RequestContext.get().getCurrUserId();
		// A super user or a manager of the application is given every model, without looking at
		// model administrators.
		boolean all = QueryServiceHelper.exists("bos_user",
				new QFilter[] { new QFilter("id", "=", userId), new QFilter("issuperuser", "=", Boolean.TRUE) })
				|| isManager(application);
		if (all) {
			// An empty filter array reads every row of the model entity.
			for (DynamicObject row : QueryServiceHelper.query(epm ? "epm_model" : "bcm_model", "id", new QFilter[0])) {
				models.add(row.getLong("id"));
			}
		} else if (epm) {
			for (DynamicObject row : QueryServiceHelper.query("epm_modelperm", "model",
					new QFilter[] { new QFilter("user", "in", userAndGroups(userId)) })) {
				models.add(row.getLong("model"));
			}
		} else {
			models.addAll(getLimitedModelListByUser());
		}
		// The set may be empty when the user administers no model.
		return new QFilter(field, "in", models);
	}

	/**
	 * The ids of the members of the model's dimension (kept in the member-tree entity) the current
	 * user may read or write.
	 */
	public static Set<Long> getReadAndWritePermissionIds(String entityName, Long dimensionId, Long modelId) {
		Set<Long> ids = memberIds(entityName, dimensionId, modelId);
		PermissionService service = PermissionServiceImpl.getInstance();
		Set<Long> allowed = new HashSet<>(service.matchWritePermMembers(modelId, dimensionId, entityName, ids));
		allowed.addAll(service.matchReadPermMembers(modelId, dimensionId, entityName, ids));
		return allowed;
	}

	/**
	 * The ids of the members of the model (kept in the member-tree entity) the current user may
	 * neither read nor write.
	 */
	public static Set<Long> getNoPermMembersIds(String entityName, long modelId) {
		// Members are grouped by dimension because the permission service matches members one
		// dimension at a time.
		Map<Long, Set<Long>> byDimension = new java.util.HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query(entityName, "id,dimension",
				new QFilter[] { new QFilter("model", "=", modelId) })) {
			byDimension.computeIfAbsent(row.getLong("dimension"), k -> new HashSet<>()).add(row.getLong("id"));
		}
		PermissionService service = PermissionServiceImpl.getInstance();
		Set<Long> noPerm = new HashSet<>();
		for (Map.Entry<Long, Set<Long>> e : byDimension.entrySet()) {
			Set<Long> allowed = new HashSet<>(service.matchWritePermMembers(modelId, e.getKey(), entityName, e.getValue()));
			allowed.addAll(service.matchReadPermMembers(modelId, e.getKey(), entityName, e.getValue()));
			for (Long id : e.getValue()) {
				// Kept only when neither the write nor the read check returned it.
				if (!allowed.contains(id)) {
					noPerm.add(id);
				}
			}
		}
		return noPerm;
	}

	/** Drops the entries with the keys from the cache (so that readers load them again). */
	public static void clearPermCache(CacheTypeEnum cacheType, Set<String> keys) {
		IAppCache cache = AppCache.get(cacheType.getRegion());
		for (String key : keys) {
			// A null value is what dimensionPerms in MemberPermSpreadLogic takes as missing, so
			// the next read loads the rows again.
			cache.put(key, null);
		}
	}

	/** The current user's permission on the member (an id of the member-tree entity) of the model's dimension. */
	public static PermEnum getPermByMemberId(String entityName, Long modelId, Long memberId, Long dimensionId) {
		// getPermByMemberIds gives every requested id an entry, so this is never null; it is
		// NOPERM when no check matches.
		return getPermByMemberIds(entityName, modelId, java.util.Collections.singleton(memberId), dimensionId).get(memberId);
	}
}
