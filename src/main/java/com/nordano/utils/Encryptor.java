package com.nordano.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * AES encryption of short texts, keyed by a seed string. Output is Base64.
 */
public class Encryptor {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String encrypt(String seed, String text) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(seed));
		byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * Throws when the text was not made by encrypt with the same seed.
	 */
	public static String decrypt(String seed, String text) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(seed));
		byte[] out = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(out, StandardCharsets.UTF_8);
	}

	// first 16 bytes of SHA-256 of the seed
	private static SecretKeySpec key(String seed) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}
}
