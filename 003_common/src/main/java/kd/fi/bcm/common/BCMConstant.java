package kd.fi.bcm.common;

import kd.bos.db.DBRoute;

/**
 * Constants shared by the application's modules.
 */
public class BCMConstant {

	/** The database route of the application's own tables (the plan tables its SQL reads and writes). */
	public static final DBRoute DBROUTE = DBRoute.of("bcm");

	/**
	 * The zero a calculation gives for a formula that found no value (the one instance, so that a
	 * caller can tell it from a computed zero by reference).
	 */
	public static final java.math.BigDecimal Zero = new java.math.BigDecimal("0");

	/**
	 * Holds constants only and is never instantiated.
	 */
	private BCMConstant() {
	}
}
