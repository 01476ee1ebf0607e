/*
 * Static lookups of device and SIM details: language, OS release, model, SIM and device serials, a
 * carrier name from the subscriber ID, and a device identifier that falls back to the Wi-Fi MAC
 * address. Each call asks the system service anew, except getSimSerialNum, which reuses a cached
 * TelephonyManager.
 */
package com.ly.xqapp.tools;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class PhoneManager {
	
    /**
     * Filled on the first getSimSerialNum call with a non-null Context and reused after that; the
     * other methods use their own local manager.
     */
    private static TelephonyManager telephonyManager=null;

	public static String getSysLanguage() {
		
		Locale locale =Locale.getDefault();
		return locale.getLanguage();
	}
	
	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Returns the same value as getOSVersion.
	 */
	public static String getSysRelease() 
	{
		return Build.VERSION.RELEASE;
	}

	public static String getModel() 
	{
		return Build.MODEL;
	}

	public static String getSimSerialNum(Context con) 
	{
		// A null Context gives "" instead of a failing service lookup.
		if(null==con)
		{
			return "";
		}
		
		if(null==telephonyManager)
		{
			telephonyManager = (TelephonyManager)con.getSystemService(Context.TELEPHONY_SERVICE);
		}
		
		return telephonyManager.getSimSerialNumber();
	}

	public static String getTelephoneSerialNum(Context con) 
	{
	   TelephonyManager telephonyManager=(TelephonyManager)con.getSystemService(Context.TELEPHONY_SERVICE);
	   
	   return telephonyManager.getDeviceId();
	}

    public static String getCarrier(Context con)
    {
    	TelephonyManager telManager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
    	String imsi = telManager.getSubscriberId();
    	// Matches the subscriber ID against the listed prefixes; a null, empty or unlisted ID
    	// gives "".
    	if (imsi != null && imsi.length() > 0) {
    	    if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
    	    	return "中国移动";
    	    } else if (imsi.startsWith("46001")) {
    	    	return "中国联通";
    	    } else if (imsi.startsWith("46003")) {
    	    	return "中国电信";
    	    }
    	}
    	
    	return "";
	
    }

    public static String getNum()
    {
    	
    	return Constant.M_IMEI_VALUE;
		
    }

    public static String readTelephoneSerialNum(Context con) {
        //判断IMEI号   
        TelephonyManager telephonyManager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        // Falls back in order from device ID to Wi-Fi MAC address to a fixed fifteen-character
        // default, so the result is never null or empty.
        if(deviceId==null||deviceId.length()==0) {
  	     //判断MAC地址
  	    deviceId = getLocalMacAddress(con);
  	    if(deviceId==null||deviceId.length()==0) {
  	     //使用默认值
  	    deviceId = "000000000000000";
  	    }
  	   }
  	    return deviceId;
    }

    /**
     * 获取wifi的MAC地址
      * @param context
      */
    public static String getLocalMacAddress(Context context) {
      
        // Reads the MAC address from the current Wi-Fi connection info; readTelephoneSerialNum
        // treats a null or empty result as missing.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
          WifiInfo info = wifiManager.getConnectionInfo();
          return info.getMacAddress();
    }
}
