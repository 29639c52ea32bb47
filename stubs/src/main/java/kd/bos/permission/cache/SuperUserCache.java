package kd.bos.permission.cache;

import kd.bos.db.DB;

/**
 * Stand-in of the host's list of super users: the users whose bos_user row is flagged issuperuser
 * (the administrator). A super user has every permission.
 */
public class SuperUserCache {

	private SuperUserCache() {
	}

	public static boolean isSuperUser(long userId) {
		return DB.query(null, "select fissuperuser from t_bos_user where fid = ?", new Object[]{userId},
				rs -> rs.next() && "1".equals(rs.getString(1)));
	}
}
