/*
 * Derives a key and a second argument with MD5Util.parseStrToMd5L16, encrypts a URL with AES using
 * both, then decrypts a fixed string with the same pair and prints each result.
 */
package com.renreto.test;

import com.renreto.util.AES;
import com.renreto.util.MD5Util;

public class AESTest {
	public static void main(String[] args){
		try {
		    final String sKey = MD5Util.parseStrToMd5L16("abc");
			System.out.println(sKey);
			String papa=MD5Util.parseStrToMd5L16("aaa");
			String value=AES.encrypt(sKey, "http://203.0.113.10/activity?aid=13&taskid=8&md5=12a7ce1c3d50273d2820140e14d99797&type=0", papa);
			System.out.println(value);
			
			String data = "Upap9QXIz6V+9xgfSiL1MJVzlJdl9nzlS/n+SODTW19kIwuiFbwWZ4COEFFt Os0F2ZVRcguJNEYBzMucpQ9KcHN1r5tBHWt+A2k1tnl1M22+QQU3xfxQEbA2 ahPoSV3l";
			// Decryption takes the same key and third argument as encryption, and any failure is
			// printed rather than rethrown.
			String content=AES.decrypt(sKey, data,papa);
			System.out.println(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
