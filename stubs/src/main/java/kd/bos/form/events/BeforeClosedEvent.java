package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in of the host's event before a form closes: a plug-in may cancel the close.
 */
public class BeforeClosedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private boolean cancel;

	public BeforeClosedEvent(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
