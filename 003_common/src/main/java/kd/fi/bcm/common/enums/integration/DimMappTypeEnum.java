package kd.fi.bcm.common.enums.integration;

/**
 * The kinds of a scheme's dimension mapping (bcm_isdimmap "mappedtype"). A simple mapping's number
 * is "TARGET-SOURCE,SOURCE..." (one target dimension fed by source dimensions); a combined one
 * names its source dimensions in its source entry; a special one does too and is used only while
 * the scheme's special mapping is switched on.
 */
public enum DimMappTypeEnum {

	/**
	 * For example, "ACCOUNT-ACCT1,ACCT2" feeds the target ACCOUNT from the sources ACCT1 and
	 * ACCT2.
	 */
	SIMPLE("1"),
	COMBO("2"),
	SPECIAL("3");

	private final String code;

	DimMappTypeEnum(String code) {
		this.code = code;
	}

	/** The code the mapping keeps in "mappedtype". */
	public String getCode() {
		return code;
	}
}
