package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in of the host's upload or removal of files on an attachment panel: the files' urls.
 */
public class UploadEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Object[] urls;

	public UploadEvent(Object source, Object[] urls) {
		super(source);
		this.urls = urls;
	}

	public Object[] getUrls() {
		return urls;
	}
}
