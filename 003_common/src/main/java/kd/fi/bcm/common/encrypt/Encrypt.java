package kd.fi.bcm.common.encrypt;

/**
 * An encoding of texts into keys of a fixed form (lock keys, cache keys) that do not show the text.
 */
public interface Encrypt {

	/** The encoded text; equal texts give equal codes. */
	String ecode(String text);
}
