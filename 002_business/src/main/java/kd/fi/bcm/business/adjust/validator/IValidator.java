package kd.fi.bcm.business.adjust.validator;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * A check run by an adjustment operation on the data it works on: it gets the operation's context,
 * result and progress log, then the data, and reports what fails into the result.
 */
public interface IValidator<T> {

	/**
	 * The context, result, log and data are set before validate is called.
	 */
	void setCtx(AdjustOperationContext ctx);

	void setValidateResult(OperationResult validateResult);

	void setAdjLog(AdjRecordLog adjLog);

	void setCheckData(T checkData);

	/** Whether there is anything to check in the data. */
	Boolean isContinueValidate(T checkData);

	/**
	 * Reports failures into the result that was set, not by throwing.
	 */
	void validate();

	/** Whether the check only warns: what fails is reported but not held back. */
	Boolean isOnlyWarning();

	/**
	 * Set by the executor when the check is added.
	 */
	void setOnlyWarning(Boolean onlyWarning);
}
