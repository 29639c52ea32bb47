package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The platform's users (bos_user) as the project's pages name them.
 */
public final class UserServiceHelper {

	private UserServiceHelper() {
	}

	/** The name of the user of the id (a number or its text); the id itself when no user has it. */
	public static String getUsernameByUserid(String userId) {
		DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name",
				new QFilter("id", "=", LongUtil.toLong(userId)).toArray());
		// An id with no user is returned as given rather than null.
		return user == null ? userId : user.getString("name");
	}
}
