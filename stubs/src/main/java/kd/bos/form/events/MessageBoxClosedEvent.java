package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/**
 * Stand-in of the host's event after a confirm box was answered: its call-back id and the answer.
 */
public class MessageBoxClosedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String callBackId;
	private final MessageBoxResult result;

	public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
		super(source);
		this.callBackId = callBackId;
		this.result = result;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public MessageBoxResult getResult() {
		return result;
	}

	/** The answer's name ("Yes", "No", "OK", "Cancel"). */
	public String getResultValue() {
		return result == null ? null : result.name();
	}
}
