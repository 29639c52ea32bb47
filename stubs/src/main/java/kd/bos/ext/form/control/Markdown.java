package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/**
 * Stand-in of the host's markdown control: the text it shows.
 */
public class Markdown extends Control {

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String describe() {
		return text == null ? "" : "text=" + text;
	}
}
