package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's proxy of a form's plug-ins: the plug-ins of the view, in their order.
 */
public class FormViewPluginProxy {

	private final List<IFormPlugin> plugIns;

	public FormViewPluginProxy(List<IFormPlugin> plugIns) {
		this.plugIns = plugIns;
	}

	public List<IFormPlugin> getPlugIns() {
		return new ArrayList<>(plugIns);
	}
}
