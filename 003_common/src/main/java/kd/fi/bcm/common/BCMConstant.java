package kd.fi.bcm.common;

import kd.bos.db.DBRoute;

/**
 * Constants shared by the application's modules.
 */
public class BCMConstant {

	/** The database route of the application's own tables (the plan tables its SQL reads and writes). */
	public static final DBRoute DBROUTE = DBRoute.of("bcm");

	private BCMConstant() {
	}
}
