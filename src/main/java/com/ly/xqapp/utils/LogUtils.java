package com.ly.xqapp.utils;

import android.util.Log;

/**
 * 简单的日志封装
 * 
 */
public class LogUtils {
	private static final String TAG = "LogUtils"; // 日志tag
	private static final boolean LOGGER = true; // 日志开关

	/**
	 * 显示v(verbse)信息
	 * 
	 * @param msg
	 */
	public static void v(String TAG, String msg) {
		// LOGGER is a compile-time constant, so setting it false drops every log call.
		if (LOGGER) {
			// Everything logs under the one tag "LogUtils". The caller's tag goes into the text,
			// e.g. "MyTabWidget-->Home is selected...". The parameter shadows the field, hence the
			// qualified name.
			Log.v(LogUtils.TAG, TAG + "-->" + msg);
		}
	}

	/**
	 * 显示debug信息
	 * 
	 * @param msg
	 */
	public static void d(String TAG, String msg) {
		if (LOGGER) {
			Log.d(LogUtils.TAG, TAG + "-->" + msg);
		}
	}
	/**
	 * 显示info信息
	 * 
	 * @param msg
	 */
	public static void i(String TAG, String msg) {
		if (LOGGER) {
			Log.i(LogUtils.TAG, TAG + "-->" + msg);
		}
	}

	/**
	 * 显示警告信息
	 * 
	 * @param msg
	 */
	public static void w(String TAG, String msg) {
		if (LOGGER) {
			Log.w(LogUtils.TAG, TAG + "-->" + msg);
		}
	}

	/**
	 * 显示错误信息
	 * 
	 * @param msg
	 */
	public static void e(String TAG, String msg) {
		if (LOGGER) {
			Log.e(LogUtils.TAG, TAG + "-->" + msg);
		}
	}

	/**
	 * 显示程序crash的错误信息
	 * 
	 * @param TAG
	 * @param msg
	 * @param tr
	 */
	public static void e(String TAG, String msg, Throwable tr) {
		if (LOGGER) {
			Log.e(LogUtils.TAG, TAG + "-->" + msg, tr);
		}
	}

}
