package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in of the host's event before a form operation runs: the operation (the source); a plug-in
 * may cancel it.
 */
public class BeforeDoOperationEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private boolean cancel;

	public BeforeDoOperationEventArgs(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
