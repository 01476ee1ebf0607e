/*
 * Shortcut to the 32-character lower-case hex MD5 of a string.
 */
package com.renreto.util;

public class StringUtil {

	public static String md5(String str) {
		return MD5Util.parseStrToMd5L32(str);
	}
}
