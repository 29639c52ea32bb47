/*
 * Holds one relation unit's header values; the relation type and its category are fixed when the
 * object is made, while the type name and both parties are filled in later and stay null until
 * their setter runs.
 */
package kd.fi.bcm.business.invest.sheet;

/**
 * The header of a relation unit written onto a work paper: its relation type (number, category and
 * name), its shareholder and its investee (id, number, name).
 */
public class InvLimSheetHeadInfo {

	private final String relationType;
	private final String categorized;
	/**
	 * Unlike the two final fields above, this one can be replaced by a later setRelationTypeName
	 * call.
	 */
	private String relationTypeName;
	private Long shareholderId;
	private String shareholderNumber;
	private String shareholderName;
	private Long investedId;
	private String investedNumber;
	private String investedName;

	public InvLimSheetHeadInfo(String relationType, String categorized) {
		this.relationType = relationType;
		this.categorized = categorized;
	}

	/**
	 * Sets all three shareholder values together, so a later call replaces the earlier id, number
	 * and name in full.
	 */
	public void setShareholder(Long id, String number, String name) {
		this.shareholderId = id;
		this.shareholderNumber = number;
		this.shareholderName = name;
	}

	public void setInvestedCompany(Long id, String number, String name) {
		this.investedId = id;
		this.investedNumber = number;
		this.investedName = name;
	}

	public void setRelationTypeName(String relationTypeName) {
		this.relationTypeName = relationTypeName;
	}

	public String getRelationType() {
		return relationType;
	}

	public String getCategorized() {
		return categorized;
	}

	public String getRelationTypeName() {
		return relationTypeName;
	}

	public Long getShareholderId() {
		return shareholderId;
	}

	public String getShareholderNumber() {
		return shareholderNumber;
	}

	public String getShareholderName() {
		return shareholderName;
	}

	public Long getInvestedId() {
		return investedId;
	}

	public String getInvestedNumber() {
		return investedNumber;
	}

	public String getInvestedName() {
		return investedName;
	}
}
