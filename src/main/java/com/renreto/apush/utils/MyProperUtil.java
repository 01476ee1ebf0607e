/*
 * Loads the client settings from the bundled properties asset; on any failure it prints the trace
 * and returns whatever was read, possibly nothing.
 */
package com.renreto.apush.utils;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the client settings from assets/appconfig.properties.
 */
public class MyProperUtil {

	public static Properties getProperties(Context c) {
		Properties props = new Properties();
		try {
			InputStream in = c.getAssets().open("appconfig.properties");
			props.load(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}
}
