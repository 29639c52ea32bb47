package kd.bos.servicehelper;

import kd.bos.db.DB;

/**
 * Stand-in of the host's id service: ids from the embedded database's sequence.
 */
public class DBServiceHelper {

	private DBServiceHelper() {
	}

	public static long genGlobalLongId() {
		return DB.nextId();
	}

	public static long[] genLongIds(String tableName, int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = DB.nextId();
		}
		return ids;
	}
}
