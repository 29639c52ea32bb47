package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

/**
 * Stand-in of the host's transactions over the one connection of the embedded database. Nested
 * scopes join the outer transaction; a new scope ({@link #requiresNew()}) can not be separated on
 * one connection and joins it too.
 */
public class TX {

	private static int depth;
	private static boolean rollback;

	private TX() {
	}

	public static TXHandle required() {
		return begin();
	}

	public static TXHandle required(String name) {
		return begin();
	}

	public static TXHandle requiresNew() {
		return begin();
	}

	public static TXHandle beginRequired() {
		return begin();
	}

	private static TXHandle begin() {
		synchronized (DB.class) {
			if (depth == 0) {
				try {
					DB.connection().setAutoCommit(false);
				} catch (SQLException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
				rollback = false;
			}
			depth++;
			return new TXHandle();
		}
	}

	static void markRollback() {
		synchronized (DB.class) {
			rollback = true;
		}
	}

	static void end() {
		synchronized (DB.class) {
			if (depth == 0) {
				return;
			}
			depth--;
			if (depth == 0) {
				Connection conn = DB.connection();
				try {
					if (rollback) {
						conn.rollback();
					} else {
						conn.commit();
					}
					conn.setAutoCommit(true);
				} catch (SQLException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
				rollback = false;
			}
		}
	}
}
