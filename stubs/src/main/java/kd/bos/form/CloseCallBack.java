package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * Stand-in of the host's call-back of a child form: when the child closes, its returned data goes
 * to the closedCallBack of this plug-in (of the class named, or of every plug-in of the parent)
 * with this action id.
 */
public class CloseCallBack {

	private final IFormPlugin plugin;
	private final String className;
	private final String actionId;

	public CloseCallBack(IFormPlugin plugin, String actionId) {
		this.plugin = plugin;
		this.className = plugin == null ? null : plugin.getClass().getName();
		this.actionId = actionId;
	}

	public CloseCallBack(String className, String actionId) {
		this.plugin = null;
		this.className = className;
		this.actionId = actionId;
	}

	public String getActionId() {
		return actionId;
	}

	public String getClassName() {
		return className;
	}

	public IFormPlugin getPlugin() {
		return plugin;
	}
}
