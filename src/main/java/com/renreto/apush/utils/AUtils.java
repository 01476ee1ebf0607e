package com.renreto.apush.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ly.xqapp.R;
import com.ly.xqapp.tools.MagicTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Device, network, time and byte helpers of the push client.
 */
public class AUtils {

	public static String getCarrier(Context con) {
		try {
			String imsi = ((TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			if (imsi != null) {
				if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
					return "中国移动";
				} else if (imsi.startsWith("46001")) {
					return "中国联通";
				} else if (imsi.startsWith("46003")) {
					return "中国电信";
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	/** The active network's type name ("WIFI", "MOBILE"), or "" without one. */
	public static String getAccessNetworkType(Context con) {
		NetworkInfo info = ((ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info == null ? "" : info.getTypeName();
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getSysRelease() {
		return Build.VERSION.RELEASE;
	}

	public static String getVersionName(Context con) throws Exception {
		return con.getPackageManager().getPackageInfo(con.getPackageName(), 0).versionName;
	}

	/** The device id, else the Wi-Fi MAC address, else fifteen zeros. */
	public static String readTelephoneSerialNum(Context con) {
		String id = null;
		try {
			id = ((TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
		}
		if (id == null || id.length() == 0) {
			id = ((WifiManager) con.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		}
		if (id == null || id.length() == 0) {
			id = "000000000000000";
		}
		return id;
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
		for (int i = off; i < off + len && i < b.length; i++) {
			sb.append(String.format("%02x", b[i] & 0xFF));
		}
		return sb.toString();
	}

	public static String getNowFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String getNowFromHour() {
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}

	public static byte[] getBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static Bitmap downBitmap(Context con, String url) {
		return ImageManager.getInstance().loadImageFromUrl(url);
	}

	/** The drawable of this name in the app's R, or 0. */
	public static int getResourceId(String name) {
		try {
			return R.drawable.class.getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
