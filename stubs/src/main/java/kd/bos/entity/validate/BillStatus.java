package kd.bos.entity.validate;

/**
 * Stand-in of the host's data status of bills and base data, kept in their status field
 * ("billstatus" or "status"): A saved, B submitted, C audited. The standard operations submit,
 * unsubmit, audit and unaudit move it (see kd.bos.service.operation.OperationService).
 */
public enum BillStatus {
	A,
	B,
	C
}
