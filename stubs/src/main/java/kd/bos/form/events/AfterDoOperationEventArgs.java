package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in of the host's event after a form operation ran: the operation (the source), its key and its result.
 */
public class AfterDoOperationEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String operateKey;
	private final transient OperationResult operationResult;

	public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
		super(source);
		this.operateKey = operateKey;
		this.operationResult = operationResult;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
