package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The text of an enum constant in the user's language: the default (Chinese) text with the resource
 * key and module it is translated under. Enums keep one and resolve it each time they are asked for
 * their name, so a name follows the language of the request that reads it.
 */
public class MultiLangEnumBridge {

	/**
	 * Only kept here. Nothing is looked up until loadKDString, so building one inside an enum
	 * constant does no lookup.
	 */
	private final String text;
	private final String key;
	private final String module;

	public MultiLangEnumBridge(String text, String key, String module) {
		this.text = text;
		this.key = key;
		this.module = module;
	}

	/** The text in the current language (the default text when no translation is found). */
	public String loadKDString() {
		return ResManager.loadKDString(text, key, module);
	}
}
