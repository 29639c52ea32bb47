package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Runs the checks of an adjustment's sheet for the operation (toolbar item) about to run: the
 * checks added for the run, in order, on the sheet and the model; their errors go to the error
 * catcher; the lines the operation works on are those the last check that names them gives (null
 * when none does). The checks of a run are dropped once it is done.
 */
public class AdjustSpreadValidatorExecute {

	private final AdjustErrorCatcher errorCatcher;
	private final AdjustOperationContext ctx;
	private final AdjustModel adjustModel;
	private final Sheet sheet;
	/**
	 * Run in the order added; a later check can read the lines an earlier one set
	 * (AdjustPaperTemplateCheckValidator reads them).
	 */
	private final List<AdjustSpreadValidator> validators = new ArrayList<>();
	private String operationKey;
	private List<Integer> effectRows;

	public AdjustSpreadValidatorExecute(AdjustErrorCatcher errorCatcher, AdjustOperationContext ctx, AdjustModel adjustModel, Sheet sheet) {
		this.errorCatcher = errorCatcher;
		this.ctx = ctx;
		this.adjustModel = adjustModel;
		this.sheet = sheet;
	}

	public AdjustOperationContext getCtx() {
		return ctx;
	}

	public AdjustErrorCatcher getErrorCatcher() {
		return errorCatcher;
	}

	public AdjustModel getAdjustModel() {
		return adjustModel;
	}

	public Sheet getSheet() {
		return sheet;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public void setOperationKey(String operationKey) {
		this.operationKey = operationKey;
	}

	public void addValidator(AdjustSpreadValidator validator) {
		validators.add(validator);
	}

	/** Runs the checks added, then drops them. */
	public void excute() {
		// Reset for each run, so lines named in an earlier run never carry over; a run in which no
		// check names them leaves null.
		effectRows = null;
		try {
			for (AdjustSpreadValidator validator : validators) {
				validator.validate(this);
			}
		} finally {
			// Cleared even when a check throws, so the next run holds only the checks added for
			// it.
			validators.clear();
		}
	}

	/** The lines the operation works on, or null when no check named them. */
	public List<Integer> getEffectRows() {
		return effectRows;
	}

	public void setEffectRows(List<Integer> effectRows) {
		this.effectRows = effectRows;
	}
}
