package com.renreto.apush.utils;

/**
 * The push content cipher; the same algorithm as the server's com.renreto.util.AES.
 */
public class AES {

	public static String decrypt(String key, String data, String iv) throws Exception {
		return com.renreto.util.AES.decrypt(key, data, iv);
	}
}
