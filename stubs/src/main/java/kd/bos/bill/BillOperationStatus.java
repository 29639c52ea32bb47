package kd.bos.bill;

/**
 * Stand-in of the host's status of a bill as it is opened.
 */
public enum BillOperationStatus {
	ADDNEW, EDIT, VIEW, SUBMIT, AUDIT;

	/** The form status of the bill status: new, edit, or view for the rest. */
	public OperationStatus toOperationStatus() {
		switch (this) {
			case ADDNEW:
				return OperationStatus.ADDNEW;
			case EDIT:
				return OperationStatus.EDIT;
			default:
				return OperationStatus.VIEW;
		}
	}
}
