package kd.fi.bcm.common.enums;

/**
 * The debit/credit direction of an account (bcm_accountmembertree.drcrdirect): the side its balance
 * grows on. An account of no direction cannot take adjustment amounts.
 */
public enum DrCRDirectEnum {

	DEBIT("1"),
	CREDIT("2"),
	NONE("3");

	private final String oIndex;

	DrCRDirectEnum(String oIndex) {
		this.oIndex = oIndex;
	}

	/** The code kept in drcrdirect. */
	public String getOIndex() {
		return oIndex;
	}
}
