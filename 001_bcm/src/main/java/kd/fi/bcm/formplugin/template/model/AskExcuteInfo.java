package kd.fi.bcm.formplugin.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.event.EventConstant;

/**
 * A row or column action the user asked for on a sheet: the action (rows or columns inserted or
 * removed) and the indexes it names.
 */
public class AskExcuteInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final EventConstant.ActionName actionname;
	private final List<Integer> operationdata;

	public AskExcuteInfo(EventConstant.ActionName actionname, List<Integer> operationdata) {
		this.actionname = actionname;
		// The indexes are copied, so later changes to the caller's list do not reach this action.
		// A null list becomes an empty one.
		this.operationdata = operationdata == null ? new ArrayList<>() : new ArrayList<>(operationdata);
	}

	public EventConstant.ActionName getActionname() {
		return actionname;
	}

	/**
	 * The list returned is the one held, so changing it changes this action.
	 */
	public List<Integer> getOperationdata() {
		return operationdata;
	}
}
