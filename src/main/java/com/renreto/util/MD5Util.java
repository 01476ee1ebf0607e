/*
 * Hex MD5 helpers: each digest byte becomes two lower-case hex digits, 32 characters in all, and
 * the 16-character form is the middle of that string.
 */
package com.renreto.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/** The lower-case 32-digit hex MD5 of str's UTF-8 bytes. */
	public static String parseStrToMd5L32(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking keeps negative bytes in 00 to ff; -1 gives "ff".
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this only wraps a checked exception.
			throw new IllegalStateException(e);
		}
	}

	/** Characters 8 to 24 of parseStrToMd5L32. */
	public static String parseStrToMd5L16(String str) {
		return parseStrToMd5L32(str).substring(8, 24);
	}
}
