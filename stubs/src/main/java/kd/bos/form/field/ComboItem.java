package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in of the host's item of a combo field: the text shown and the value kept.
 */
public class ComboItem {

	private LocaleString caption;
	private String value;

	public ComboItem() {
	}

	public ComboItem(LocaleString caption, String value) {
		this.caption = caption;
		this.value = value;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value + ":" + (caption == null ? "" : caption.getLocaleValue());
	}
}
