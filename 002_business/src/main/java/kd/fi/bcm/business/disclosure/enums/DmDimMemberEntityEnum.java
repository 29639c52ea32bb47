package kd.fi.bcm.business.disclosure.enums;

/**
 * The dimensions whose member pickers of financial data models treat some members apart (the year
 * and the period, whose relative members are left out), by dimension number; and the member-tree
 * entity a dimension's member model names.
 */
public enum DmDimMemberEntityEnum {

	BCM_YEAR("Year"),
	BCM_PERIOD("Period");

	private final String number;

	DmDimMemberEntityEnum(String number) {
		this.number = number;
	}

	/** The dimension's number. */
	public String getNumber() {
		return number;
	}

	/**
	 * The member-tree entity that a dimension's member model names: the model itself when it is a
	 * member tree ("..._membertree"), else the tree of that member entity ("bcm_entitymember" gives
	 * "bcm_entitymembertree"); null for none.
	 */
	public static String getNewEntityNum(String memberModel) {
		if (memberModel == null || memberModel.trim().isEmpty()) {
			return null;
		}
		String m = memberModel.trim();
		// "bcm_accountmembertree" comes back as is, "bcm_entitymember" gives
		// "bcm_entitymembertree", and a name ending in neither comes back trimmed but otherwise
		// unchanged.
		return m.endsWith("membertree") ? m : m.endsWith("member") ? m + "tree" : m;
	}
}
