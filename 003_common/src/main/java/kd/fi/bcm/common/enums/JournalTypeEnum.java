package kd.fi.bcm.common.enums;

/**
 * The continuation kind of an adjustment (bcm_rptadjust.journaltype): a normal one, one continued
 * into the following periods, or one continued into the following year.
 */
public enum JournalTypeEnum {

	/**
	 * Codes start at "1"; no journal type has the code "0".
	 */
	NORMAL("1"),
	PERIOD("2"),
	YEAR("3");

	private final String key;

	JournalTypeEnum(String key) {
		this.key = key;
	}

	/** The code kept in journaltype. */
	public String getKey() {
		return key;
	}
}
