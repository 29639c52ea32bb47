package kd.fi.bcm.spread.domain.view.event;

import java.util.EventObject;

/**
 * An event of a spreadsheet as its listeners get it: the action, what it acts on (the source: the
 * cell, the data posted, the rows or columns), its parameter and whether a listener cancelled it
 * (a cancelled before-event keeps the model from taking the action).
 */
public class NotifyEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final EventConstant.ActionName actionName;
	private final Object param;
	/**
	 * False when the event is built; a listener sets it, and only a cancelled before-event stops
	 * the action.
	 */
	private boolean cancel;

	public NotifyEvent(Object source, EventConstant.ActionName actionName, Object param) {
		// EventObject refuses a null source with IllegalArgumentException, so every event needs
		// something it acts on.
		super(source);
		this.actionName = actionName;
		this.param = param;
	}

	public EventConstant.ActionName getActionName() {
		return actionName;
	}

	public Object getParam() {
		return param;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
