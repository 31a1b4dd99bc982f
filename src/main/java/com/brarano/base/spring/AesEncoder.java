/*
 * Encrypts text with AES and returns the cipher text as Base64, and turns such Base64 back into
 * text. The key is built once per instance from a fixed string, and both directions use one
 * helper, so they share the transformation and key and each reverses the other.
 */
package com.brarano.base.spring;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES 128 with 16 char/byte key; the cipher text is kept as Base64, so it fits a properties file.
 */
public class AesEncoder {

	private static final String ENCRYPTION_KEY = "CHANGE_ME_16CHAR";
	/**
	 * The 16 UTF-8 bytes make an AES-128 key; Cipher.init rejects a key that is not 16, 24 or 32
	 * bytes long.
	 */
	private final SecretKeySpec key = new SecretKeySpec(ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), "AES");

	public String encode(String plainText) throws GeneralSecurityException {
		return Base64.encodeBase64String(cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
	}

	public String decodeBase64Aes(String encoded) throws GeneralSecurityException {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decodeBase64(encoded)), StandardCharsets.UTF_8);
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		return cipher;
	}
}
