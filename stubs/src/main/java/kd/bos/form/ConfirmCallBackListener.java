package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * Stand-in of the host's call-back of a confirm box: its id and the plug-in that takes the answer.
 * Without a plug-in, the answer goes to every plug-in of the form.
 */
public class ConfirmCallBackListener {

	private final String callBackId;
	private final IFormPlugin plugin;

	public ConfirmCallBackListener(String callBackId) {
		this(callBackId, null);
	}

	public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public IFormPlugin getPlugin() {
		return plugin;
	}
}
