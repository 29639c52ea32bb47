package kd.fi.bcm.formplugin.adjust.spreadvalidator;

/**
 * A check of an adjustment's sheet run before a toolbar operation of its page: it reads the sheet
 * and the model from the executor, collects its errors in the executor's error catcher and may
 * give the lines the operation works on (setEffectRows).
 */
public abstract class AdjustSpreadValidator {

	/**
	 * Report errors through the executor's error catcher; an exception thrown here ends the run
	 * and skips the checks after this one.
	 */
	public abstract void validate(AdjustSpreadValidatorExecute execute);
}
