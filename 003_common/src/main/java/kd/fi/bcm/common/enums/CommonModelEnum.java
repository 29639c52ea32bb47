package kd.fi.bcm.common.enums;

/**
 * The common models: reserved model ids under which the member entities keep members that belong
 * to no single consolidation model but are shared by all of them. The dimension variables (members
 * standing for "the member chosen at run time" of a dimension) are kept under
 * {@link #DIMENSION_VAR}; a member picker that offers them lists the rows of its member entity
 * whose model is this id.
 */
public enum CommonModelEnum {

	/**
	 * The model id is stored in the member rows of the common model. Changing it cuts those rows
	 * off from this constant.
	 */
	DIMENSION_VAR(900000000000000001L, "DimensionVariable");

	private final long modelId;
	private final String number;

	CommonModelEnum(long modelId, String number) {
		this.modelId = modelId;
		this.number = number;
	}

	public long getModelId() {
		return modelId;
	}

	public String getNumber() {
		return number;
	}
}
