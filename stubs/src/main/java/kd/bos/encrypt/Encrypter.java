package kd.bos.encrypt;

/**
 * Stand-in of the host's encrypter: turns text encrypted by the host back into plain text.
 */
public interface Encrypter {

	String decrypt(String encrypted);
}
