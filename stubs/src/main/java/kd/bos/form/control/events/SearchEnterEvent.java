package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in of the host's search entered in a search box: the text searched.
 */
public class SearchEnterEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String text;

	public SearchEnterEvent(Object source, String text) {
		super(source);
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
