package com.ly.xqapp.tools;

import android.content.Context;

import java.util.Date;

/**
 * Two forwarding helpers: today's date through MagicTools.dateToStr and the device serial through
 * PhoneManager.
 */
public class Tools {

	/** 当天日期 yyyy-MM-dd */
	public static String getNowDate() {
		return MagicTools.dateToStr(new Date());
	}

	public static String readTelephoneSerialNum(Context con) {
		return PhoneManager.readTelephoneSerialNum(con);
	}
}
