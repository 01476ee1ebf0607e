/*
 * Thin wrappers over android.util.Log that log only while isDebug is set. Each uses classname as
 * the tag and prefixes the message with the simple class name of con, so con must not be null.
 */
package com.renreto.apush.utils;

import android.content.Context;
import android.util.Log;

public class MyLog {

	private static boolean isDebug = true;

	public static void v(Context con, String classname, String s) {
		if (isDebug) {
			// A null message becomes "no content" rather than being passed on to Log.
			if (null == s) {
				s = "no content";
			}
			Log.v(classname, con.getClass().getSimpleName() + ": "+ s);
		}
	}

	public static void d(Context con, String classname, String s) {
		if (isDebug) {
			if (null == s) {
				s = "no content";
			}
			Log.d(classname,con.getClass().getSimpleName() + ": "+ s);
		}
	}

	public static void i(Context con, String classname, String s) {
		if (isDebug) {
			if (null == s) {
				s = "no content";
			}
			Log.i(classname, con.getClass().getSimpleName() + ": "+  s);
		}
	}

	public static void w(Context con, String classname, String s) {
		if (isDebug) {
			if (null == s) {
				s = "no content";
			}
			Log.w(classname, con.getClass().getSimpleName() + ": "+  s);
		}
	}

	public static void e(Context con, String classname, String s) {
		if (isDebug) {
			if (null == s) {
				s = "no content";
			}
			Log.e(classname, con.getClass().getSimpleName() + ": "+  s);
		}
	}

}
