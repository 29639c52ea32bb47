package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

/**
 * Stand-in of the host's event when a form builds the control of a key: a plug-in may put its own
 * control in place of the one built.
 */
public class OnGetControlArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String key;
	private transient Control control;

	public OnGetControlArgs(Object source, String key, Control control) {
		super(source);
		this.key = key;
		this.control = control;
	}

	public String getKey() {
		return key;
	}

	public Control getControl() {
		return control;
	}

	public void setControl(Control control) {
		this.control = control;
	}
}
