package kd.fi.bcm.formplugin.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A message from one page of a form to another: the form id of the page sending it, the form id
 * of the page that is to take it (empty: the parent page), what to do, and its parameters.
 */
public class CommandParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String sender;
	private final String receiver;
	private final String operation;
	private final List<Object> param;

	public CommandParam(String sender, String receiver, String operation, Object... params) {
		this.sender = sender;
		this.receiver = receiver;
		this.operation = operation;
		this.param = params == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params));
	}

	public String getSender() {
		return sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public String getOperation() {
		return operation;
	}

	public List<Object> getParam() {
		return Collections.unmodifiableList(param);
	}

	@Override
	public String toString() {
		return sender + " -> " + receiver + ": " + operation + param;
	}
}
