package kd.bos.encrypt.impl;

import kd.bos.encrypt.EncrypterFactory;

/**
 * Stand-in of the host's AES encrypter of stored secrets (passwords of remote systems): it turns a
 * secret kept encrypted back into the text to send, with the stand-in's AES encrypter (see
 * {@link EncrypterFactory}).
 */
public class KAESEncrypter {

	/** The plain text of a secret kept encrypted. */
	public String decode(String encrypted) {
		return EncrypterFactory.getAesEncrypter().decrypt(encrypted);
	}
}
