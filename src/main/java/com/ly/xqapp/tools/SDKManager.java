package com.ly.xqapp.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A network check forwarded to MagicTools, and getBytes, which reads a stream to its end in
 * 4096-byte chunks, closes it and returns the collected bytes; an empty stream gives an empty
 * array.
 */
public class SDKManager {

	public static boolean isNetworkAvailable(Context con) {
		return MagicTools.isNetworkAvailable(con);
	}

	/** 读出输入流的全部字节 */
	public static byte[] getBytes(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		is.close();
		return out.toByteArray();
	}
}
