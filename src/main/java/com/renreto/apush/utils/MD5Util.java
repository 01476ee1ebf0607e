package com.renreto.apush.utils;

/**
 * MD5 digests as the server computes them (com.renreto.util.MD5Util).
 */
public class MD5Util {

	public static String parseStrToMd5L16(String str) {
		return com.renreto.util.MD5Util.parseStrToMd5L16(str);
	}

	public static String parseStrToMd5L32(String str) {
		return com.renreto.util.MD5Util.parseStrToMd5L32(str);
	}
}
