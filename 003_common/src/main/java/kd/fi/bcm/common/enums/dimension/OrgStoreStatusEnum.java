package kd.fi.bcm.common.enums.dimension;

/**
 * The status an org member's tree row keeps in "status"; a saved member of a dimension is kept
 * audited.
 */
public enum OrgStoreStatusEnum {

	/**
	 * The letter is what status keeps; compare against getValue(), not the name.
	 */
	AUDIT("C");

	private final String value;

	OrgStoreStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
