package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in of the host's encrypters. The AES encrypter reads Base64 text encrypted with AES
 * (ECB, PKCS5 padding) under the host's key: system property {@code bos.encrypt.key}, 16, 24 or 32
 * characters (a fixed key of the stand-in when not set).
 */
public final class EncrypterFactory {

	private static final String DEFAULT_KEY = "kd-bos-stand-in!";

	private EncrypterFactory() {
	}

	public static Encrypter getAesEncrypter() {
		return encrypted -> {
			try {
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				byte[] key = System.getProperty("bos.encrypt.key", DEFAULT_KEY).getBytes(StandardCharsets.UTF_8);
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
				return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				throw new IllegalArgumentException("text cannot be decrypted with the host's AES key: " + e.getMessage(), e);
			}
		};
	}
}
