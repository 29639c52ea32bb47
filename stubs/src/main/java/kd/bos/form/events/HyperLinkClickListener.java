package kd.bos.form.events;

/**
 * Stand-in of the host's listener of clicks on hyperlink fields.
 */
public interface HyperLinkClickListener {

	void hyperLinkClick(HyperLinkClickEvent evt);
}
