package com.renreto.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding, Base64 text. The bytes of ivParameter serve as both the key and the IV;
 * the Base64 text may hold spaces or line breaks.
 */
public class AES {

	public static String encrypt(String sKey, String sSrc, String ivParameter) throws Exception {
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, ivParameter).doFinal(sSrc.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(encrypted);
	}

	public static String decrypt(String sKey, String sSrc, String ivParameter) throws Exception {
		byte[] decrypted = cipher(Cipher.DECRYPT_MODE, ivParameter).doFinal(Base64.getMimeDecoder().decode(sSrc));
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String ivParameter) throws Exception {
		byte[] raw = ivParameter.getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(raw, "AES"), new IvParameterSpec(raw));
		return cipher;
	}
}
