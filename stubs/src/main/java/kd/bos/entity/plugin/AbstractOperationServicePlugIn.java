package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

/**
 * Stand-in of the host's operation plug-in. One instance serves one run of an operation (see
 * kd.bos.service.operation.OperationService), which calls its events in this order:
 * {@link #onPreparePropertys}, {@link #onAddValidators}, the validators,
 * {@link #beforeExecuteOperationTransaction}, then in one transaction
 * {@link #beginOperationTransaction}, the operation's own write and
 * {@link #endOperationTransaction}, after the commit {@link #afterExecuteOperationTransaction},
 * and last {@link #onReturnOperation}. The events are hooks: they do nothing unless a plug-in
 * overrides them.
 */
public abstract class AbstractOperationServicePlugIn {

	/** The type of the entity the operation runs on. */
	protected MainEntityType billEntityType;
	/** The result the operation returns; plug-ins change it in place. */
	protected OperationResult operationResult;
	private OperateOption option;

	/** Called by the operation before the first event. */
	public void initialize(MainEntityType entityType, OperateOption option, OperationResult result) {
		this.billEntityType = entityType;
		this.option = option;
		this.operationResult = result;
	}

	public OperateOption getOption() {
		return option;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}

	public void onReturnOperation(ReturnOperationArgs e) {
	}
}
