package kd.fi.bcm.common.enums.adjust;

/**
 * The states of the progress record of an adjustment operation run in the background: started,
 * finished without errors, finished with errors.
 */
public enum AdjustOperationStatusEnum {

	/**
	 * Records keep these codes, not the ordinal. Constants can be reordered, but the codes must
	 * stay.
	 */
	STARTSTATUS(0),
	SUCCESSSTATUS(1),
	ERRORSTATUS(2);

	private final int status;

	AdjustOperationStatusEnum(int status) {
		this.status = status;
	}

	/** The code kept in the record's status. */
	public int getStatus() {
		return status;
	}
}
