package kd.fi.bcm.common.enums.integration.di;

/**
 * The steps of a data-integration execution after the import: convert the imported rows into
 * model members (step 2), then export the converted rows into the model's cube (step 3).
 */
public enum DIOperationEnum {

	/**
	 * The steps are stored as letters, and the convert step (T) must run before the export step
	 * (E).
	 */
	OpConvert("T"),
	OpExport("E");

	private final String step;

	DIOperationEnum(String step) {
		this.step = step;
	}

	/** The step code the collection log keeps ("C" is the import). */
	public String getStep() {
		return step;
	}
}
