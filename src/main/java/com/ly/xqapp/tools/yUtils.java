/*
 * Static helpers for device info, network state, toasts, the app version, email checking and
 * drawable conversion; most of them forward to PhoneManager or MagicTools.
 */
package com.ly.xqapp.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import java.util.regex.Pattern;

/**
 * 常用工具: 设备信息、网络、提示
 */
public class yUtils {

	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static String readTelephoneSerialNum(Context con) {
		return PhoneManager.readTelephoneSerialNum(con);
	}

	public static boolean isAccessNetwork(Context con) {
		return MagicTools.isNetworkAvailable(con);
	}

	public static void showCurrentToast(Context con, String str) {
		Toast.makeText(con, str, Toast.LENGTH_SHORT).show();
	}

	public static String getVersionName(Context con) throws Exception {
		// Throws when the package cannot be found, so callers must handle the checked exception.
		return con.getPackageManager().getPackageInfo(con.getPackageName(), 0).versionName;
	}

	public static boolean isEmailFormat(String email) {
		// Null is rejected, and surrounding whitespace is ignored.
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	public static String getSysRelease() {
		return PhoneManager.getSysRelease();
	}

	public static String getModel() {
		return PhoneManager.getModel();
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Drawables without an intrinsic size report -1, for example colors, and get a 1x1 bitmap
		// because createBitmap rejects zero or negative sizes.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
