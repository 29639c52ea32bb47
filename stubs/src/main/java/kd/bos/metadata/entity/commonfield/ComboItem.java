package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in of the host's metadata of an item of a combo field: caption and value.
 */
public class ComboItem {

	private LocaleString caption;
	private String value;
	private int seq;

	public ComboItem() {
	}

	public ComboItem(LocaleString caption, String value) {
		this.caption = caption;
		this.value = value;
	}

	/** An item at a place in the list (its sequence number), with its caption and value. */
	public ComboItem(int seq, LocaleString caption, String value) {
		this(caption, value);
		this.seq = seq;
	}

	public int getSeq() {
		return seq;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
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
