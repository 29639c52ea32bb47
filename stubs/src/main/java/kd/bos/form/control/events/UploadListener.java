package kd.bos.form.control.events;

/**
 * Stand-in of the host's listener of files uploaded to or removed from an attachment panel. A plug-in that implements it and registers
 * itself on a control gets the event; a method it does not override does nothing.
 */
public interface UploadListener {

	default void afterUpload(UploadEvent evt) {
	}

	default void afterRemove(UploadEvent evt) {
	}
}
