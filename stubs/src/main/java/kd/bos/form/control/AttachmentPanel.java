package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/**
 * Stand-in of the host's attachment panel: the files uploaded to it, and the listeners of uploads
 * and removals.
 */
public class AttachmentPanel extends Control {

	private final List<Map<String, Object>> attachments = new ArrayList<>();
	private final List<UploadListener> uploadListeners = new ArrayList<>();

	public void addUploadListener(UploadListener listener) {
		if (!uploadListeners.contains(listener)) {
			uploadListeners.add(listener);
		}
	}

	/**
	 * An upload by the user: the file joins the panel and the listeners get its attachment (a map
	 * of its url, name and type).
	 */
	public void upload(Map<String, Object> attachment) {
		attachments.add(attachment);
		UploadEvent evt = new UploadEvent(this, new Object[]{attachment});
		for (UploadListener l : new ArrayList<>(uploadListeners)) {
			l.afterUpload(evt);
		}
	}

	@Override
	public String describe() {
		return attachments.isEmpty() ? "" : "attachments=" + attachments;
	}
}
