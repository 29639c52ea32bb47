package kd.bos.form.control;

/**
 * Stand-in of the host's label: a text shown on the form.
 */
public class Label extends Control {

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
