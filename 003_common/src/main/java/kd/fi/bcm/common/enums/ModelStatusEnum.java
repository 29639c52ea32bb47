package kd.fi.bcm.common.enums;

/**
 * The status of a model (bcm_model and fidm_model "status"): an audited model is enabled, the one
 * that users work in and that the permission lists offer.
 */
public enum ModelStatusEnum {

	/**
	 * A letter code, compared as text with the model's "status".
	 */
	AUDIT("C");

	private final String value;

	ModelStatusEnum(String value) {
		this.value = value;
	}

	/** The code the model keeps in "status". */
	public String getValue() {
		return value;
	}
}
