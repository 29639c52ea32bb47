package kd.fi.bcm.common.enums;

/**
 * Where the data of a process or audit-trail member may come from. A member's "datasource" keeps
 * the indexes of every source it takes, joined by commas: report entry (the report's own input
 * cells), table adjustment (adjustments made on the consolidation working papers) and automatic
 * calculation (data the rules compute).
 */
public enum DataSourceEnum {

	/**
	 * A member's datasource may join several of these codes, as in "1,3".
	 */
	REPORTENTRY("1"),
	TABLEADJUSTMENT("2"),
	AUTOMATICCALCULATION("3");

	private final String index;

	DataSourceEnum(String index) {
		this.index = index;
	}

	public String getOIndex() {
		return index;
	}

	/** The index as a number, as an audit-trail member's datasource keeps a single source. */
	public int getCode() {
		// Parses only a single code: "3" gives 3.
		return Integer.parseInt(index);
	}
}
