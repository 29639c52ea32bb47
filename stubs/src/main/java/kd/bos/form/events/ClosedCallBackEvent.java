package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in of the host's event after a child form closed: the action id of its call-back and the
 * data it returned.
 */
public class ClosedCallBackEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String actionId;
	private final transient Object returnData;

	public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
		super(source);
		this.actionId = actionId;
		this.returnData = returnData;
	}

	public String getActionId() {
		return actionId;
	}

	public Object getReturnData() {
		return returnData;
	}
}
