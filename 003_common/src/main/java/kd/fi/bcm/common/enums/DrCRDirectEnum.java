package kd.fi.bcm.common.enums;

/**
 * The debit/credit direction of an account (bcm_accountmembertree.drcrdirect): the side its balance
 * grows on. An account of no direction cannot take adjustment amounts.
 */
public enum DrCRDirectEnum {

	DEBIT("1", "借方"),
	CREDIT("2", "贷方"),
	NONE("3", "无方向");

	private final String oIndex;
	private final String name;

	DrCRDirectEnum(String oIndex, String name) {
		this.oIndex = oIndex;
		this.name = name;
	}

	/** The direction's name in the current language. */
	public String getName() {
		// The resource key is built from the code, e.g. "DrCRDirectEnum_2" for CREDIT. The Chinese
		// name is the default text.
		return kd.bos.dataentity.resource.ResManager.loadKDString(name, "DrCRDirectEnum_" + oIndex, "fi-bcm-common");
	}

	/** The direction of a code kept in drcrdirect; a code of no direction is refused. */
	public static DrCRDirectEnum getDrCRDirectEnum(String oIndex) {
		for (DrCRDirectEnum d : values()) {
			// Compared on the constant's code, so a null code throws below rather than failing
			// here. Callers never get null back.
			if (d.oIndex.equals(oIndex)) {
				return d;
			}
		}
		throw new IllegalArgumentException("debit/credit direction " + oIndex);
	}

	/** The code kept in drcrdirect. */
	public String getOIndex() {
		return oIndex;
	}
}
