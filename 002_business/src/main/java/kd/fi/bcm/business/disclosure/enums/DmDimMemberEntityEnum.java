package kd.fi.bcm.business.disclosure.enums;

/**
 * The dimensions whose member pickers of financial data models treat some members apart (the year
 * and the period, whose relative members are left out), by dimension number; and the member-tree
 * entity a dimension's member model names.
 */
public enum DmDimMemberEntityEnum {

	BCM_YEAR("Year", "bcm_fymembertree"),
	BCM_PERIOD("Period", "bcm_periodmembertree");

	private final String number;
	private final String entity;

	DmDimMemberEntityEnum(String number, String entity) {
		this.number = number;
		this.entity = entity;
	}

	/** The dimension's number. */
	public String getNumber() {
		return number;
	}

	/** The member-tree entity of the dimension. */
	public String getEntity() {
		return entity;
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
		return m.endsWith("membertree") ? m : m.endsWith("member") ? m + "tree" : m;
	}
}
