package kd.bos.form.field.events;

/**
 * Stand-in of the host's listener called before a reference field's F7 list opens.
 */
public interface BeforeF7SelectListener {

	void beforeF7Select(BeforeF7SelectEvent evt);
}
