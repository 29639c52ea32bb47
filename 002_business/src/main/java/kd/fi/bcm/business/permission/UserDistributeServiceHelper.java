package kd.fi.bcm.business.permission;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The user groups of users (the host's bos_usergroupstaff and the group tree bos_usergroup):
 * permissions given to a group hold for its members and for the members of the groups below it.
 */
public class UserDistributeServiceHelper {

	private UserDistributeServiceHelper() {
	}

	/** The groups the user is in and the groups above them; a set the caller may add to. */
	public static Set<Long> queryAllGroupByUserId(long userId) {
		Set<Long> groups = new HashSet<>();
		Set<Long> level = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_usergroupstaff", "usergroup",
				new QFilter[] { new QFilter("user", "=", userId) })) {
			level.add(row.getLong("usergroup"));
		}
		// Walks up the tree one level per query until no new parent is left.
		while (!level.isEmpty()) {
			Set<Long> parents = new HashSet<>();
			for (DynamicObject row : QueryServiceHelper.query("bos_usergroup", "id,parent",
					new QFilter[] { new QFilter("id", "in", level) })) {
				// add is false for a group already seen, so repeated parents or a cycle end the
				// walk. Parent 0 marks a root.
				if (groups.add(row.getLong("id")) && row.getLong("parent") != 0L) {
					parents.add(row.getLong("parent"));
				}
			}
			level = parents;
		}
		return groups;
	}
}
