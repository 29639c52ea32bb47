package kd.fi.bcm.spread.domain.view.event;

/**
 * A plug-in that acts once a spreadsheet action was handled (after its after-listeners ran).
 */
public interface IAfterEventHandle {

	/**
	 * Gets only the action name, not the event, so the handler can neither read the event's source
	 * nor cancel it.
	 */
	void afterSpreadEventHandle(EventConstant.ActionName actionName);
}
