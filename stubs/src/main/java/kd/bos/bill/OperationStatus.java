package kd.bos.bill;

/**
 * Stand-in of the host's status of a form's data: new, being edited or viewed.
 */
public enum OperationStatus {
	ADDNEW, EDIT, VIEW
}
