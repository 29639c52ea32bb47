package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * Stand-in of the host's receiver of a confirm box's answer.
 */
public interface IConfirmCallBack {

	void confirmCallBack(MessageBoxClosedEvent evt);
}
