package kd.fi.bcm.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The encodings by name. "Encrypt_Five" is the MD5 digest of the text's UTF-8 bytes as 32 lower-case
 * hex digits, a key of fixed length whatever the text's.
 */
public final class EncryptFactory {

	private EncryptFactory() {
	}

	/** The encoding of the name. */
	public static Encrypt getInstance(String name) {
		if ("Encrypt_Five".equals(name)) {
			// "Encrypt_Five" is the only name known here.
			return EncryptFactory::md5;
		}
		// Any other name throws, and so does null.
		throw new IllegalArgumentException("unknown encoding " + name);
	}

	private static String md5(String text) {
		try {
			// UTF-8 is fixed, so equal texts give equal keys on any platform charset.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			// 16 digest bytes at two hex digits each give 32 characters.
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// A negative byte formats unsigned with two digits: (byte) -1 gives "ff".
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
