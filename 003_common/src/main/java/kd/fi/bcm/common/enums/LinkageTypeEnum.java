package kd.fi.bcm.common.enums;

/**
 * The role of a row of a linkage mapping rule (bcm_linkagemapping.entryentity.linkagetype): a source
 * whose account and change type start the rule, a target that the linked entry is written to (with
 * its weight and operator), or a parameter the rule reads.
 */
public enum LinkageTypeEnum {

	SOURCE("1"),
	TARGET("2"),
	PARAM("3");

	/**
	 * The code is text as linkagetype keeps it. It is one above the ordinal, so never look a type
	 * up by ordinal.
	 */
	private final String index;

	LinkageTypeEnum(String index) {
		this.index = index;
	}

	/** The code kept in linkagetype. */
	public String getIndex() {
		return index;
	}
}
