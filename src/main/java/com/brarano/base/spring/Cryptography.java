package com.brarano.base.spring;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * AES 128 with 16 char/byte key
 */
public class Cryptography {
	public static final WaLogger logger = new WaLogger(Cryptography.class);

	private SecretKeySpec key = null;
	private Cipher cipher = null;
	private String encryptionKey = "CHANGE_ME_16CHAR";
	private byte[] keyBytes;
	private Base32 base32 = new Base32();

	public Cryptography() throws Exception {
		Security.setProperty("crypto.policy", "unlimited");
		int maxKeySize = javax.crypto.Cipher.getMaxAllowedKeyLength("AES");
		assert (maxKeySize >= 128) : "Max key size is too low, given: " + maxKeySize + " expected min: 128";
		Security.addProvider(new org.bouncycastle.jce.provider
				.BouncyCastleProvider());

		assert (encryptionKey.length() == 16) : "Key length is invalid, given: " + encryptionKey.length() + " expected: 16";
		keyBytes = encryptionKey.getBytes();
		key = new SecretKeySpec(keyBytes, "AES");
		cipher = Cipher.getInstance("AES/ECB/NoPadding", "BC");
	}
	/**
	 * Encrypt a string in base 32 with AES Algorithm with Bouncy Castle
	 */
	public String encrypt(String plainText) {
		String encryptedText = plainText;
		try {
			if(plainText != null) {
				plainText = plainText.trim();
			    if(!plainText.equalsIgnoreCase("") || encryptedText.length()!=0) { //if the data is not empty
					String space = " ";
					//Fill the plain text to fit 16 byte/block
					while(plainText.getBytes(StandardCharsets.UTF_8).length % 16 != 0) {
						plainText += space;
					}
					byte[] cipherText = encryptData(plainText.getBytes(StandardCharsets.UTF_8));
					encryptedText = base32.encodeToString(cipherText);
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("encryption error: " + e.getMessage());
		}
		return encryptedText;
	}
	/**
	 * Decrypt a string in base 32 with AES Algorithm with Bouncy Castle
	 */
	public String decrypt(String encryptedText) {
		String decryptedText = encryptedText;
		try {
			if(encryptedText != null) {
			    if(!(encryptedText.equals("") || encryptedText.equals("0"))) { //if the data is not empty
					byte[] encryptedTextByte = base32.decode(encryptedText);
					decryptedText = decryptData(encryptedTextByte);
					decryptedText = decryptedText.trim();
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("decryption error: " + e.getMessage());
		}
		return decryptedText;
	}
	/**
	 * Encrypts plainText in AES using the secret key and returns the cipherText
	 */
	private byte[] encryptData(byte[] plainText) throws Exception {
		cipher.init(Cipher.ENCRYPT_MODE, key);

		byte[] cipherText = new byte[cipher.getOutputSize(plainText.length)];
		int ctLength = cipher.update(plainText, 0, plainText.length, cipherText, 0);
		ctLength += cipher.doFinal(cipherText, ctLength);
		return cipherText;
	}
	/**
	 * Decrypts encrypted bytes with AES using the secret key and returns plainText string
	 */
	private String decryptData(byte[] cipherText) throws Exception {
		cipher.init(Cipher.DECRYPT_MODE, key);

		int ctLength = cipherText.length;
		byte[] plainText = new byte[cipher.getOutputSize(ctLength)];
		int ptLength = cipher.update(cipherText, 0, ctLength, plainText, 0);
		ptLength += cipher.doFinal(plainText, ptLength);
		return new String(plainText, 0, ptLength, "UTF-8");
	}
}
