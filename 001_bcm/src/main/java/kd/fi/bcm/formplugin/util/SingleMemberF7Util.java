package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The single-member pickers of a form's dimension fields: what the current user may pick, kept in
 * the page cache when the model is chosen so each pick is checked without reading the permissions
 * again. A model's administrator (or a manager of the application) may pick any member; anyone else
 * no member of a dimension the user has no permission on.
 */
public class SingleMemberF7Util {

	/**
	 * Holds "1" for an administrator, "0" otherwise.
	 */
	private static final String MODEL_ADMIN = "SingleMemberF7Util.modelAdmin";
	/**
	 * The field key is appended, giving one cache entry per field, such as
	 * "SingleMemberF7Util.noPerm.entity".
	 */
	private static final String NO_PERM = "SingleMemberF7Util.noPerm.";

	private SingleMemberF7Util() {
	}

	/** Keeps whether the current user administers the model (or manages the application). */
	public static void cacheModelPrem(IPageCache pageCache, Long modelId, ApplicationTypeEnum application) {
		// Either being in the user's limited model list or managing the application is enough.
		boolean admin = MemberPermHelper.getLimitedModelListByUser().contains(modelId)
				|| MemberPermHelper.isManager(application);
		pageCache.put(MODEL_ADMIN, admin ? "1" : "0");
	}

	/**
	 * Keeps, for each dimension field (scenario, year, period, currency, entity; other keys are no
	 * dimension), the members of the model's dimension the current user has no permission on.
	 */
	public static void cacheDimPrem(IPageCache pageCache, Long modelId, List<String> dimKeys) {
		// This reads what cacheModelPrem kept, so that must run first. Without it no "1" is found,
		// and the user's permissions are read as for anyone else.
		boolean admin = "1".equals(pageCache.get(MODEL_ADMIN));
		for (String key : dimKeys) {
			String dimNumber = dimensionOf(key);
			// Keys that are none of the five dimension fields get no entry, so isSureReturn lets
			// any member pass for them.
			if (dimNumber == null) {
				continue;
			}
			Set<Long> noPerm = new HashSet<>();
			// An administrator gets an empty set, stored as "[]", so every member passes.
			if (!admin) {
				String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
				List<Long> ids = new ArrayList<>();
				// One query per field reads every member id of the model's dimension entity, then
				// only those without permission are kept.
				for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter("model", "=", modelId).toArray())) {
					ids.add(row.getLong("id"));
				}
				long dimId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
				noPerm.addAll(PermissionServiceImpl.getInstance().matchNoPermMembers(modelId, dimId, entity, ids));
			}
			pageCache.put(NO_PERM + key, JSON.toJSONString(noPerm));
		}
	}

	/**
	 * Whether the member may be picked in the field: not when only leaves may be and it has
	 * children, nor when the user has no permission on it (as kept by cacheDimPrem). No member is
	 * always fine.
	 */
	public static boolean isSureReturn(IPageCache pageCache, String key, DynamicObject member, Boolean isOnlyLeaf) {
		if (member == null) {
			return true;
		}
		// Members whose type has no isleaf property skip the leaf rule instead of failing on the
		// read.
		if (Boolean.TRUE.equals(isOnlyLeaf) && member.getDynamicObjectType().getProperty("isleaf") != null
				&& !member.getBoolean("isleaf")) {
			return false;
		}
		String json = pageCache.get(NO_PERM + key);
		// With no entry for the key, from a non-dimension key or no cacheDimPrem call, the member
		// is allowed.
		if (json == null) {
			return true;
		}
		// The kept JSON is parsed on each call. The member's id is compared as a Long.
		return !JSON.parseArray(json, Long.class).contains(member.getLong("id"));
	}

	/** A form's own part in the F7 lists of its single-member pickers. */
	public interface ISingleMemberF7Handle {
		/** Called after the picker's filters are set, before its list opens. */
		void beforeSingleMemberF7Select(kd.bos.form.field.events.BeforeF7SelectEvent event);
	}

	/**
	 * The filter of the members of the model's dimension the current user may read or change
	 * (member permissions); null when the user may see every member.
	 */
	public static QFilter getPermissionFilter(String entityNum, long dimensionId, Long modelId) {
		// A user with root permission on the model gets no filter at all.
		if (MemberPermHelper.ifUserHasRootPermByModel(kd.bos.context.RequestContext.get().getCurrUserId(),
				String.valueOf(modelId))) {
			return null;
		}
		return PermissionServiceImpl.getInstance().getReadOrWritePermFilter(modelId, dimensionId, entityNum, "id");
	}

	/**
	 * Makes the fields single-member pickers of the model's dimension: their F7 lists offer the
	 * members of that dimension of the model that the user may see, then the form's handle adds
	 * its own filters. The model's and dimension's ids are kept in the page cache.
	 */
	public static void cacheSingleMemberF7ByModelId(kd.bos.form.IFormView view, kd.bos.entity.datamodel.IDataModel model,
			long modelId, long dimensionId, List<String> keys, ISingleMemberF7Handle handle) {
		view.getPageCache().put("SingleMemberF7Util.model", String.valueOf(modelId));
		view.getPageCache().put("SingleMemberF7Util.dimension", String.valueOf(dimensionId));
		// Without a dimension row, entityNum stays null and the pickers get no permission filter.
		String entityNum = MemberReader.getDimensionDynById(dimensionId) == null ? null
				: MemberReader.getDimensionDynById(dimensionId).getString("membermodel");
		for (String key : keys) {
			Object control = view.getControl(key);
			// Keys whose control is not a reference field are skipped silently.
			if (!(control instanceof kd.bos.form.field.BasedataEdit)) {
				continue;
			}
			((kd.bos.form.field.BasedataEdit) control).addBeforeF7SelectListener(event -> {
				// The event's filters are copied and added to, so filters set before this listener
				// are kept.
				List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
				filters.add(new QFilter("model", "=", modelId));
				filters.add(new QFilter("dimension", "=", dimensionId));
				// The permission filter is built each time the list opens, so it follows the
				// user's current permissions.
				QFilter perm = entityNum == null ? null : getPermissionFilter(entityNum, dimensionId, modelId);
				if (perm != null) {
					filters.add(perm);
				}
				event.setCustomQFilters(filters);
				// The handle runs last, so it sees the complete filter list and may change it.
				if (handle != null) {
					handle.beforeSingleMemberF7Select(event);
				}
			});
		}
	}

	/**
	 * The single-member picker of a field (f7Key) for the model's dimension named by dimKey (its
	 * number, in any case): its F7 lists the members of that dimension of the model, only leaves
	 * for the type LEAF, no shared member when its custom data says "isContainShare" false, the
	 * members its custom filter passes and, with permControl, the members the user may see; then
	 * the listener adds the form's own part.
	 */
	public static kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7 getBasedataEditSingleMemberF7(
			kd.bos.form.IFormView view, kd.bos.entity.datamodel.IDataModel model, long modelId, String dimKey, String f7Key,
			kd.bos.form.field.events.BeforeF7SelectListener listener, boolean permControl,
			kd.fi.bcm.common.enums.SingleF7TypeEnum type) {
		DynamicObject dim = null;
		// Numbers are matched ignoring case. There is no break, so when several match, the last
		// row read wins.
		for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "id,number,membermodel",
				new QFilter("model", "=", modelId).toArray())) {
			if (d.getString("number").equalsIgnoreCase(dimKey)) {
				dim = d;
			}
		}
		// With no matching dimension, the id filter uses 0 and the entity number is looked up from
		// dimKey itself.
		long dimensionId = dim == null ? 0L : dim.getLong("id");
		String entityNum = dim == null ? DimEntityNumEnum.getEntieyNumByNumber(dimKey)
				: DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
		kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7 f7 = new kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7(entityNum);
		f7.setKey(f7Key);
		f7.setView(view);
		f7.setModel(model);
		f7.addBeforeF7SelectListener(event -> {
			List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
			filters.add(new QFilter("model", "=", modelId));
			filters.add(new QFilter("dimension", "=", dimensionId));
			if (type == kd.fi.bcm.common.enums.SingleF7TypeEnum.LEAF) {
				filters.add(new QFilter("isleaf", "=", true));
			}
			// Only a Boolean false under "isContainShare" drops shared members. A missing key or
			// the text "false" keeps them.
			if (f7.getCustomData() != null && Boolean.FALSE.equals(f7.getCustomData().get("isContainShare"))) {
				filters.add(new QFilter("storagetype", "!=", kd.fi.bcm.common.enums.StorageTypeEnum.SHARE.getOIndex()));
			}
			if (f7.getCustomFilter() != null) {
				filters.add(f7.getCustomFilter());
			}
			QFilter perm = permControl ? getPermissionFilter(entityNum, dimensionId, modelId) : null;
			if (perm != null) {
				filters.add(perm);
			}
			event.setCustomQFilters(filters);
			if (listener != null) {
				listener.beforeF7Select(event);
			}
		});
		return f7;
	}

	/**
	 * The single-member picker of a field (f7Key) for the model's dimension (its id): its F7 lists
	 * the members of that dimension of the model, only leaves for the type LEAF, those its custom
	 * filter passes and, with permControl, the members the user may see; then the listener adds the
	 * form's own part.
	 */
	public static kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(
			kd.bos.form.IFormView view, kd.bos.entity.datamodel.IDataModel model, long modelId, long dimensionId,
			String f7Key, kd.bos.form.field.events.BeforeF7SelectListener listener, boolean permControl,
			kd.fi.bcm.common.enums.SingleF7TypeEnum type) {
		// The LEAF type also sets onlyLeaf, and model type 0 is passed.
		return createBaseDataEditSingleMemberF7Dm(view, model, modelId, dimensionId, f7Key, listener, permControl, type,
				type == kd.fi.bcm.common.enums.SingleF7TypeEnum.LEAF, 0);
	}

	/**
	 * The single-member picker of a field (f7Key) of a financial data page for the dimension (its
	 * id) of the source model: its F7 lists the members of that dimension of the model (the
	 * dimension row, and the member-tree entity it names, of epm_dimension for a budget model type,
	 * else of bcm_dimension), only leaves when asked, the members the user may see with
	 * permControl, those its custom filter passes; then the listener adds the form's own part.
	 */
	public static kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7 createBaseDataEditSingleMemberF7Dm(
			kd.bos.form.IFormView view, kd.bos.entity.datamodel.IDataModel model, Long modelId, Long dimensionId,
			String f7Key, kd.bos.form.field.events.BeforeF7SelectListener listener, boolean permControl,
			kd.fi.bcm.common.enums.SingleF7TypeEnum type, boolean onlyLeaf, int modelType) {
		// The model type is compared as text with the budget type's code.
		String dimEntity = String.valueOf(modelType).equals(kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum.EB.getType())
				? "epm_dimension" : "bcm_dimension";
		// A null dimensionId gives no row, so entityNum is null and no permission filter is added.
		DynamicObject dim = dimensionId == null ? null : QueryServiceHelper.queryOne(dimEntity, "id,membermodel",
				new QFilter("id", "=", dimensionId).toArray());
		String entityNum = dim == null ? null : dim.getString("membermodel");
		kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7 f7 = new kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7(entityNum);
		f7.setKey(f7Key);
		f7.setView(view);
		f7.setModel(model);
		f7.addBeforeF7SelectListener(event -> {
			List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
			filters.add(new QFilter("model", "=", modelId));
			filters.add(new QFilter("dimension", "=", dimensionId));
			if (onlyLeaf || type == kd.fi.bcm.common.enums.SingleF7TypeEnum.LEAF) {
				filters.add(new QFilter("isleaf", "=", true));
			}
			if (f7.getCustomFilter() != null) {
				filters.add(f7.getCustomFilter());
			}
			QFilter perm = permControl && entityNum != null ? getPermissionFilter(entityNum, dimensionId, modelId) : null;
			if (perm != null) {
				filters.add(perm);
			}
			event.setCustomQFilters(filters);
			if (listener != null) {
				listener.beforeF7Select(event);
			}
		});
		return f7;
	}

	/**
	 * A null key makes the String switch throw NullPointerException.
	 */
	private static String dimensionOf(String key) {
		switch (key) {
			case "scenario":
				return DimTypesEnum.SCENARIO.getNumber();
			case "year":
				return DimTypesEnum.YEAR.getNumber();
			case "period":
				return DimTypesEnum.PERIOD.getNumber();
			case "currency":
				return DimTypesEnum.CURRENCY.getNumber();
			case "entity":
				return DimTypesEnum.ENTITY.getNumber();
			default:
				return null;
		}
	}
}
