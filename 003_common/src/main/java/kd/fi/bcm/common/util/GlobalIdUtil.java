package kd.fi.bcm.common.util;

import kd.bos.db.DB;

/**
 * Ids for new rows, unique in the whole database: taken from the database's id sequence, the same
 * one the ORM draws from, so an id set by hand never meets one the ORM gives.
 */
public class GlobalIdUtil {

	private GlobalIdUtil() {
	}

	/**
	 * One id per call; take one for each new row.
	 */
	public static long genGlobalLongId() {
		return DB.nextId();
	}
}
