/*
 * Static helpers for the push client: device and carrier details, network checks, timestamps, hex
 * formatting, stream reading, image download and drawable lookup by name. Most forward to
 * PhoneManager, MagicTools, SDKManager, yUtils or ImageManager; getAccessNetworkType, convert, the
 * two time formats and getResourceId do their own work.
 */
package com.renreto.apush.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ly.xqapp.R;
import com.ly.xqapp.tools.MagicTools;
import com.ly.xqapp.tools.PhoneManager;
import com.ly.xqapp.tools.SDKManager;
import com.ly.xqapp.tools.yUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Device, network, time and byte helpers of the push client.
 */
public class AUtils {

	public static String getCarrier(Context con) {
		return PhoneManager.getCarrier(con);
	}

	/** The active network's type name ("WIFI", "MOBILE"), or "" without one. */
	public static String getAccessNetworkType(Context con) {
		NetworkInfo info = ((ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info == null ? "" : info.getTypeName();
	}

	public static String getModel() {
		return PhoneManager.getModel();
	}

	public static String getSysRelease() {
		return PhoneManager.getSysRelease();
	}

	public static String getVersionName(Context con) throws Exception {
		return yUtils.getVersionName(con);
	}

	public static String readTelephoneSerialNum(Context con) {
		return PhoneManager.readTelephoneSerialNum(con);
	}

	public static boolean hasNetwork(Context con) {
		return MagicTools.isNetworkAvailable(con);
	}

	public static boolean isAccessNetwork(Context con) {
		return MagicTools.isNetworkAvailable(con);
	}

	/** len bytes from off as lower-case hex. */
	public static String convert(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		// Stops at the end of the array even if len runs past it. Each byte is masked to 0..255 so
		// negative bytes print as two digits; for example the bytes {-1, 10} give "ff0a".
		for (int i = off; i < off + len && i < b.length; i++) {
			sb.append(String.format("%02x", b[i] & 0xFF));
		}
		return sb.toString();
	}

	public static String getNowFormat() {
		// Builds a new formatter on each call; SimpleDateFormat is not thread-safe, so sharing one
		// across threads would need locking.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String getNowFromHour() {
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}

	public static byte[] getBytes(InputStream in) throws IOException {
		return SDKManager.getBytes(in);
	}

	public static Bitmap downBitmap(Context con, String url) {
		// con is not used; the download goes through the shared ImageManager.
		return ImageManager.getInstance().loadImageFromUrl(url);
	}

	/** The drawable of this name in the app's R, or 0. */
	public static int getResourceId(String name) {
		try {
			// Looks the field up on R.drawable by reflection. An unknown name or any access
			// failure returns 0, which is never a valid resource id.
			return R.drawable.class.getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
