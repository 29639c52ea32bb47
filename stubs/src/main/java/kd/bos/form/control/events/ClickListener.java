package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in of the host's listener of clicks on a control. A plug-in that implements it and registers
 * itself on a control gets the event.
 */
public interface ClickListener {

	void click(EventObject evt);
}
