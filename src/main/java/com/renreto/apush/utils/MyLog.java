package com.renreto.apush.utils;

import android.content.Context;
import android.util.Log;

public class MyLog {

	/**
	 * Setting this to false silences all five methods.
	 */
	private static boolean isDebug = true;

	/**
	 * con must be non-null. The tag is classname and the message is prefixed with the context's
	 * simple class name, so a MainActivity context and "x" log "MainActivity: x".
	 */
	public static void v(Context con, String classname, String s) {
		if (isDebug) {
			if (null == s) {
				s = "no content";
			}
			String str = con.getClass().getSimpleName();
			Log.v(classname, str + ": "+ s);
		}
	}

	public static void d(Context con, String classname, String s) {
		if (isDebug) {
			if (null == s) {
				s = "no content";
			}
			String str  = con.getClass().getSimpleName();
			Log.d(classname,str + ": "+ s);
		}
	}

	public static void i(Context con, String classname, String s) {
		if (isDebug) {
			if (null == s) {
				s = "no content";
			}
			String str = con.getClass().getSimpleName();
			Log.i(classname, str + ": "+  s);
		}
	}

	public static void w(Context con, String classname, String s) {
		if (isDebug) {
			if (null == s) {
				s = "no content";
			}
			String str = con.getClass().getSimpleName();
			Log.w(classname, str + ": "+  s);
		}
	}

	public static void e(Context con, String classname, String s) {
		if (isDebug) {
			if (null == s) {
				s = "no content";
			}
			String str = con.getClass().getSimpleName();
			Log.e(classname, str + ": "+  s);
		}
	}

}
