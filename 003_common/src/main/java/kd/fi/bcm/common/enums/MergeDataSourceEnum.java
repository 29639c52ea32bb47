package kd.fi.bcm.common.enums;

/**
 * Where a parent org's consolidation takes its data from (the merge setting's
 * "mergedatasource"): SIRpt, the sum of its children's reports.
 */
public enum MergeDataSourceEnum {

	SIRpt("1");

	/**
	 * A merge setting that keeps any other code matches no constant here.
	 */
	private final String index;

	MergeDataSourceEnum(String index) {
		this.index = index;
	}

	/** The code a merge setting keeps. */
	public String getIndex() {
		return index;
	}
}
