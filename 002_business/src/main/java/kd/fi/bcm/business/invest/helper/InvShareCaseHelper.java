package kd.fi.bcm.business.invest.helper;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;

/**
 * Reads the share cases of a model (bcm_invsharecase) and tells whether the current user may
 * write one.
 */
public class InvShareCaseHelper {

	private static final String ENTITY = "bcm_invsharecase";

	private InvShareCaseHelper() {
	}

	/** The cases of the ids (id, number, name, model, scope). */
	public static DynamicObjectCollection queryBy(Set<Long> ids) {
		return QueryServiceHelper.query(ENTITY, "id,number,name,model,scope", new QFilter("id", "in", ids).toArray());
	}

	/** The case of the id (loaded); null when there is none. */
	public static InvShareCase getInvShareCaseById(Long id) {
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, ENTITY);
		return dy == null ? null : InvShareCase.genEntityBy(dy);
	}

	/**
	 * Whether the user may only read the case: its scope is its permission class and the class
	 * gives the user no read-write permission. A case open to everyone, or in no class, is writable.
	 */
	public static boolean isReadOnly(InvShareCase invShareCase) {
		// Every scope other than the permission class is writable, whatever the user's
		// permissions.
		if (!InvShareCase.ScopeEnum.PERM_CLASS.getValue().equals(invShareCase.getScope())) {
			return false;
		}
		List<Long> ids = Collections.singletonList(invShareCase.getId());
		ArrayListMultimap<String, Long> perms = PermClassEntityHelper.getPermissionMapBatch(ENTITY,
				String.valueOf(invShareCase.getModelId()), String.valueOf(RequestContext.get().getCurrUserId()), ids);
		// No permission entries for the case means it is in no class, so it stays writable.
		if (perms.isEmpty()) {
			return false;
		}
		// ArrayListMultimap.get gives an empty list for a missing key, so no null check is needed.
		// Holding only a read entry makes the case read-only.
		return !perms.get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue()).contains(invShareCase.getId());
	}
}
