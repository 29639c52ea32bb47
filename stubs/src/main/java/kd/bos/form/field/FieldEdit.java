package kd.bos.form.field;

import kd.bos.form.control.Control;

/**
 * Stand-in of the host's field editor: the control of a field of the data model.
 */
public class FieldEdit extends Control {

	private boolean mustInput;

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	/** Enables or disables the field in one row of its entry. */
	public void setEnable(String key, boolean enabled, int rowIndex) {
		getView().setEnable(enabled, rowIndex, getKey());
	}

	@Override
	public String describe() {
		return mustInput ? "mustInput" : "";
	}
}
