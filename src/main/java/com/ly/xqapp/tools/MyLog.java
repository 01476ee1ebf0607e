/*
 * Wraps android.util.Log so that each message is prefixed with the simple class name of the given
 * Context. Null messages print as "no content", and the isDebug switch turns all output off at
 * once.
 */
package com.ly.xqapp.tools;

import android.content.Context;
import android.util.Log;

/**
 * log工具类
 */
public class MyLog {

	/**
	 * Every method checks this flag first; when it is false, nothing is logged.
	 */
	private static boolean isDebug = true;

	public static void v(Context con, String tag, String st) {
		if (isDebug) {
			if (st == null)
				st = "no content";
			Log.v(tag, con.getClass().getSimpleName() + ": " + st);
		}
	}

	public static void d(Context con, String tag, String st) {
		if (isDebug) {
			if (st == null)
				st = "no content";
			Log.d(tag, con.getClass().getSimpleName() + ": " + st);
		}
	}

	public static void i(Context con, String tag, String st) {
		if (isDebug) {
			if (st == null)
				st = "no content";
			Log.i(tag, con.getClass().getSimpleName() + ": " + st);
		}
	}

	public static void w(Context con, String tag, String st) {
		if (isDebug) {
			if (st == null)
				st = "no content";
			Log.w(tag, con.getClass().getSimpleName() + ": " + st);
		}
	}

	public static void e(Context con, String tag, String st) {
		if (isDebug) {
			if (st == null)
				st = "no content";
			Log.e(tag, con.getClass().getSimpleName() + ": " + st);
		}
	}
}
