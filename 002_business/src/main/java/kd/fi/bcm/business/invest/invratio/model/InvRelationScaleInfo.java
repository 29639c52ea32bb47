/*
 * A plain holder for one imported row. InvRelationSearchService.getAnnotation2FieldMap finds the
 * fields marked InvRequired and InvMember by reflection, so that nullAndExistsCheck and
 * memberPermCheck can read them straight from an instance. The id fields sit next to the numbers
 * and hold the members once they are resolved.
 */
package kd.fi.bcm.business.invest.invratio.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * One imported shareholding row: where it applies (model, scenario, year, period ids), the merge
 * node, the shareholder (an intercompany member) and the investee by their numbers (and, once
 * resolved, their ids), the share-ratio type with its category (0 static, 1 dynamic) and the
 * confirmed ratios by their codes (InvConfirmScaleEnum).
 */
public class InvRelationScaleInfo {

	/**
	 * These four carry no mark, so none of the reflective checks reads them.
	 */
	private Long model;
	private Long scenario;
	private Long year;
	private Long period;

	/**
	 * This is the only field marked writePerm, so memberPermCheck checks write permission on the
	 * merge node alone. The merge node must also be given and must exist in Entity.
	 */
	@InvRequired(name = "合并节点", key = "InvRelationScaleInfo_0")
	@InvMember(dimension = "Entity", writePerm = true, name = "合并节点", key = "InvRelationScaleInfo_0")
	private String orgUnit;
	/**
	 * It has no mark, so no check reads it; it keeps the id of the merge node named above.
	 */
	private Long orgUnitId;

	/**
	 * It must be given and must exist in InternalCompany; write permission is not checked for it.
	 */
	@InvRequired(name = "投资单位", key = "InvRelationScaleInfo_1")
	@InvMember(dimension = "InternalCompany", name = "投资单位", key = "InvRelationScaleInfo_1")
	private String shareholder;
	private Long shareholderId;

	/**
	 * It is looked up in Entity like the merge node, but without the write check.
	 */
	@InvRequired(name = "被投资单位", key = "InvRelationScaleInfo_2")
	@InvMember(dimension = "Entity", name = "被投资单位", key = "InvRelationScaleInfo_2")
	private String investCompany;
	private Long investCompanyId;

	/**
	 * It is only required; nullAndExistsCheck does not look it up as a member.
	 */
	@InvRequired(name = "股比类型", key = "InvRelationScaleInfo_3")
	private String relationType;
	private String categorized;

	/**
	 * It starts empty, so the getter returns a map that can be filled without a null check.
	 */
	private Map<String, BigDecimal> confirmScaleMap = new HashMap<>();

	public Long getModel() {
		return model;
	}

	public void setModel(Long model) {
		this.model = model;
	}

	public Long getScenario() {
		return scenario;
	}

	public void setScenario(Long scenario) {
		this.scenario = scenario;
	}

	public Long getYear() {
		return year;
	}

	public void setYear(Long year) {
		this.year = year;
	}

	public Long getPeriod() {
		return period;
	}

	public void setPeriod(Long period) {
		this.period = period;
	}

	public String getOrgUnit() {
		return orgUnit;
	}

	public void setOrgUnit(String orgUnit) {
		this.orgUnit = orgUnit;
	}

	public Long getOrgUnitId() {
		return orgUnitId;
	}

	public void setOrgUnitId(Long orgUnitId) {
		this.orgUnitId = orgUnitId;
	}

	public String getShareholder() {
		return shareholder;
	}

	public void setShareholder(String shareholder) {
		this.shareholder = shareholder;
	}

	public Long getShareholderId() {
		return shareholderId;
	}

	public void setShareholderId(Long shareholderId) {
		this.shareholderId = shareholderId;
	}

	public String getInvestCompany() {
		return investCompany;
	}

	public void setInvestCompany(String investCompany) {
		this.investCompany = investCompany;
	}

	public Long getInvestCompanyId() {
		return investCompanyId;
	}

	public void setInvestCompanyId(Long investCompanyId) {
		this.investCompanyId = investCompanyId;
	}

	public String getRelationType() {
		return relationType;
	}

	public void setRelationType(String relationType) {
		this.relationType = relationType;
	}

	public String getCategorized() {
		return categorized;
	}

	public void setCategorized(String categorized) {
		this.categorized = categorized;
	}

	public Map<String, BigDecimal> getConfirmScaleMap() {
		return confirmScaleMap;
	}

	/**
	 * Stores the given map itself in place of the default one, so the row and the caller share it.
	 */
	public void setConfirmScaleMap(Map<String, BigDecimal> confirmScaleMap) {
		this.confirmScaleMap = confirmScaleMap;
	}
}
