package kd.fi.bcm.formplugin.pageinteraction;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

/**
 * What the pages of a form (a main page and the sub pages shown in it) share: a page takes a
 * message in dealMsg; a message is handed to every plug-in of the receiving page that takes
 * messages.
 */
public interface PageInteraction {

	/** Takes a message sent to the page. */
	default void dealMsg(CommandParam com) {
	}

	/** After the page took a message (dealMsg). */
	default void afterDealMsg(CommandParam com) {
	}

	/** Hands the message to the plug-ins of the page that take messages. */
	static void deliver(IFormView target, CommandParam com) {
		if (target == null) {
			return;
		}
		FormViewPluginProxy proxy = target.getService(FormViewPluginProxy.class);
		if (proxy == null) {
			return;
		}
		List<IFormPlugin> plugins = proxy.getPlugIns();
		for (IFormPlugin plugin : plugins) {
			if (plugin instanceof PageInteraction) {
				((PageInteraction) plugin).dealMsg(com);
				((PageInteraction) plugin).afterDealMsg(com);
			}
		}
	}
}
