package kd.bos.entity.plugin.args;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in of the host's event args when an operation returns its result to the caller; plug-ins
 * may change the result here.
 */
public class ReturnOperationArgs {

	private final OperationResult operationResult;

	public ReturnOperationArgs(OperationResult operationResult) {
		this.operationResult = operationResult;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}
}
