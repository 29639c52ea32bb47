package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;

/**
 * Stand-in of the host's ORM utilities.
 */
public class OrmUtils {

	private OrmUtils() {
	}

	public static Object clone(Object source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(source);
	}
}
