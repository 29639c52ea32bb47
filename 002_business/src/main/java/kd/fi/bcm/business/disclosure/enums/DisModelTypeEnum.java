package kd.fi.bcm.business.disclosure.enums;

/**
 * The kind of model a financial data (disclosure or analysis) model is built on
 * (fidm_model.modeltype): a consolidation model, a report model, or a budget (EB) model whose
 * dimensions are epm_dimension.
 */
public enum DisModelTypeEnum {

	/**
	 * These codes are what fidm_model.modeltype keeps, so changing one breaks the match with
	 * stored models.
	 */
	CM("1"),
	RPT("2"),
	EB("3");

	private final String type;

	DisModelTypeEnum(String type) {
		this.type = type;
	}

	/** The code a financial data model keeps. */
	public String getType() {
		return type;
	}
}
