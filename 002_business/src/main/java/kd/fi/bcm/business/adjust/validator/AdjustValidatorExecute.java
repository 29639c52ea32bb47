package kd.fi.bcm.business.adjust.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * Runs the checks of an adjustment operation in the order they were added, on the operation's
 * context, result and progress log: each check gets the data as the checks before it left it (they
 * take out what fails), and one with nothing left to check is skipped.
 */
public class AdjustValidatorExecute<T> {

	private static final String OPERATION_KEY = "OperationKey";

	private final AdjustOperationContext ctx;
	private final List<IValidator<T>> validators = new ArrayList<>();
	/**
	 * Starts with an empty result so a run works without a result being set.
	 */
	private OperationResult validateResult = new OperationResult();
	private AdjRecordLog adjLog;

	public AdjustValidatorExecute(AdjustOperationContext ctx) {
		this.ctx = ctx;
	}

	public AdjustOperationContext getCtx() {
		return ctx;
	}

	/** Adds a check whose failures hold the adjustment back. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void addValidator(IValidator validator) {
		// The flag is set when the check is added. Adding the same object both ways leaves it with
		// the flag of the later call.
		validator.setOnlyWarning(Boolean.FALSE);
		validators.add(validator);
	}

	/** Adds a check whose failures are only reported as warnings. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void addOnlyWarningValidator(IValidator validator) {
		validator.setOnlyWarning(Boolean.TRUE);
		validators.add(validator);
	}

	/** The result the checks report into. */
	public void setValidateResult(OperationResult validateResult) {
		this.validateResult = validateResult;
	}

	public OperationResult getValidateResult() {
		return validateResult;
	}

	/** The progress log the checks write their messages to. */
	public void setAdjLog(AdjRecordLog adjLog) {
		this.adjLog = adjLog;
	}

	/** The key of the operation (its button) that the checks read from the context. */
	public void setOperationKey(String operationKey) {
		// The context holds at most one operation key. A null key only clears it.
		ctx.getUserObject().removeAll(OPERATION_KEY);
		if (operationKey != null) {
			ctx.addUserObject(OPERATION_KEY, operationKey);
		}
	}

	/** Runs every check on the data, in order. */
	public void excute(T checkData) {
		for (IValidator<T> validator : validators) {
			// Each check gets the shared context, result and log right before its turn, so all
			// checks report into one result.
			validator.setCtx(ctx);
			validator.setValidateResult(validateResult);
			// Without a log, a check keeps whatever log it already had.
			if (adjLog != null) {
				validator.setAdjLog(adjLog);
			}
			validator.setCheckData(checkData);
			// A null answer counts as nothing to check, so the check is skipped.
			if (Boolean.TRUE.equals(validator.isContinueValidate(checkData))) {
				validator.validate();
			}
		}
	}
}
