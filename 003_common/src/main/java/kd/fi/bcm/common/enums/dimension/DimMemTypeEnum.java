package kd.fi.bcm.common.enums.dimension;

/**
 * The kind of a dimension member as its member-tree row keeps it in "issysmember": a member the
 * user made, a member the system preset with the model, a member built from a base (stored)
 * member, or a member created by the system along with another one (a currency and its process
 * member made for an org).
 */
public enum DimMemTypeEnum {

	UNSYSMEM(0),
	SYSMEM(1),
	BASEMEM(2),
	/**
	 * AUTOMEM is 9, not 3, so the stored indexes are not consecutive; use getIndex() and never
	 * ordinal().
	 */
	AUTOMEM(9);

	private final int index;

	DimMemTypeEnum(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
