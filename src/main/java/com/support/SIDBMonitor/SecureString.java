/*
 * Turns a string into Base64 cipher text and back with one fixed key, so decrypt returns the
 * original text only when it is given the same algorithm name that encrypt used.
 */
package com.support.SIDBMonitor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords kept in the properties file, and decrypts them for the connection, with a
 * key that this class holds. The encrypted text is Base64, so that it fits in a properties file.
 */
public class SecureString {

	private static final byte[] KEY = "SIDBMonitor#Key1".getBytes(StandardCharsets.UTF_8); // 16 bytes: AES-128

	public static String encrypt(String algorithm, String text) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, algorithm));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String algorithm, String text) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, algorithm));
		// Undoes encrypt in reverse order, Base64 first and then the cipher; text that is not
		// valid Base64 or was not made with this key may throw, and the exception goes to the
		// caller.
		return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}
}
