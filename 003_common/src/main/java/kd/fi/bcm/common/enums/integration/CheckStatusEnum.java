package kd.fi.bcm.common.enums.integration;

/**
 * The check state of an integration execution record (bcm_isschemeexecuterec "checkstatus"): a new
 * record is not checked yet.
 */
public enum CheckStatusEnum {

	/**
	 * 0 is the code a new record is saved with, so records already saved rely on it.
	 */
	READY(0);

	private final int value;

	CheckStatusEnum(int value) {
		this.value = value;
	}

	/** The code the record keeps. */
	public int getValue() {
		return value;
	}
}
