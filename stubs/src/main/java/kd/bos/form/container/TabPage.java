package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in of the host's page of a tab.
 */
public class TabPage extends Container {

	private LocaleString text;

	public void setText(LocaleString text) {
		this.text = text;
	}

	public LocaleString getText() {
		return text;
	}

	@Override
	public String describe() {
		return text == null ? "" : "text=" + text.getLocaleValue();
	}
}
