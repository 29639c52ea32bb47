package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * An upgrade that gives new permission items to those who hold old ones: for each mapping
 * {old entity, old permission item, new entity, new permission item, application id or null},
 * every role that grants the old item on the old entity also grants the new item on the new
 * entity, and every user's direct permission on the old item gets the new one beside it (in the
 * given application, else in the old one's). What is there already is not added twice; an empty
 * mapping is skipped.
 */
public class AppendPermItemAuthUpgradeUtil {

	/**
	 * The permission tables read and written here are reached through the basedata route.
	 */
	private static final DBRoute PERM = DBRoute.basedata;

	private AppendPermItemAuthUpgradeUtil() {
	}

	/**
	 * Runs the mappings; the progress (and a failure) is written to the info. False when a mapping
	 * failed: the others still run.
	 */
	public static boolean upgrade(List<Object[]> mappings, StringBuilder processInfo) {
		boolean ok = true;
		for (Object[] m : mappings) {
			// A null mapping, or one with fewer than four entries, is skipped and does not count
			// as a failure.
			if (m == null || m.length < 4) {
				continue;
			}
			// The entries must be strings. These casts run before the try, so a wrong type ends
			// the whole run instead of failing just this mapping.
			String oldEntity = (String) m[0];
			String oldItem = (String) m[1];
			String newEntity = (String) m[2];
			String newItem = (String) m[3];
			// The fifth entry is optional. When it is absent or null, each user keeps the
			// application id of their old row.
			String appId = m.length > 4 ? (String) m[4] : null;
			// One try per mapping, so a failure does not stop the rest. Role rows inserted before
			// a failure in the user step remain.
			try {
				int roles = appendToRoles(oldEntity, oldItem, newEntity, newItem);
				int users = appendToUsers(oldEntity, oldItem, newEntity, newItem, appId);
				processInfo.append(oldEntity).append('/').append(oldItem).append(" -> ").append(newEntity).append('/')
						.append(newItem).append(": roles ").append(roles).append(", users ").append(users).append("; ");
			} catch (RuntimeException e) {
				ok = false;
				processInfo.append(oldEntity).append('/').append(oldItem).append(" -> ").append(newEntity).append('/')
						.append(newItem).append(": ").append(e.getMessage()).append("; ");
			}
		}
		return ok;
	}

	private static int appendToRoles(String oldEntity, String oldItem, String newEntity, String newItem) {
		// The not exists clause skips roles that already grant the new item, so a rerun adds
		// nothing twice. distinct gives one new row per role.
		List<String> roles = DB.query(PERM, "select distinct a.fid from t_perm_roleperm a where a.fentitytypeid = ?"
				+ " and a.fpermitemid = ? and not exists (select 1 from t_perm_roleperm b where b.fid = a.fid"
				+ " and b.fentitytypeid = ? and b.fpermitemid = ?)", new Object[]{oldEntity, oldItem, newEntity, newItem},
				rs -> {
					List<String> ids = new ArrayList<>();
					while (rs.next()) {
						ids.add(rs.getString(1));
					}
					return ids;
				});
		List<Object[]> rows = new ArrayList<>(roles.size());
		for (String role : roles) {
			rows.add(new Object[]{GlobalIdUtil.genGlobalLongId(), role, newEntity, newItem});
		}
		// An empty batch is not sent.
		if (!rows.isEmpty()) {
			DB.executeBatch(PERM, "insert into t_perm_roleperm (fentryid, fid, fentitytypeid, fpermitemid)"
					+ " values (?, ?, ?, ?)", rows);
		}
		return rows.size();
	}

	private static int appendToUsers(String oldEntity, String oldItem, String newEntity, String newItem, String appId) {
		// There is no distinct here: each old row gives one new row. A user holding the old item
		// in two applications gets two new rows, both in appId when it is given.
		List<Object[]> found = DB.query(PERM, "select a.fid, a.fbizappid, a.fcontrolmode from t_perm_userpermdetail a"
				+ " where a.fentitytypeid = ? and a.fpermitemid = ? and not exists (select 1 from t_perm_userpermdetail b"
				+ " where b.fid = a.fid and b.fentitytypeid = ? and b.fpermitemid = ?)",
				new Object[]{oldEntity, oldItem, newEntity, newItem}, rs -> {
					List<Object[]> list = new ArrayList<>();
					while (rs.next()) {
						list.add(new Object[]{rs.getLong(1), rs.getString(2), rs.getString(3)});
					}
					return list;
				});
		List<Object[]> rows = new ArrayList<>(found.size());
		for (Object[] f : found) {
			// The control mode is copied from the old row.
			rows.add(new Object[]{GlobalIdUtil.genGlobalLongId(), f[0], appId == null ? f[1] : appId, newEntity, newItem,
					f[2]});
		}
		if (!rows.isEmpty()) {
			DB.executeBatch(PERM, "insert into t_perm_userpermdetail (fentryid, fid, fbizappid, fentitytypeid,"
					+ " fpermitemid, fcontrolmode) values (?, ?, ?, ?, ?, ?)", rows);
		}
		return rows.size();
	}
}
