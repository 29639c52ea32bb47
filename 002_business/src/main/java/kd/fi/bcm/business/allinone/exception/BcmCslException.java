package kd.fi.bcm.business.allinone.exception;

import kd.bos.exception.KDBizException;

/**
 * A consolidation of an org that failed for a reason of its data (its progress record already
 * holds the failure): the caller counts it and goes on with the other orgs.
 */
public class BcmCslException extends KDBizException {

	private static final long serialVersionUID = 1L;

	/**
	 * As a KDBizException, it is caught wherever that type is caught, such as by the dispatchers
	 * that mark a state failed.
	 */
	public BcmCslException(String message) {
		super(message);
	}
}
