/*
 * Reads /config.properties once when the class initializes; a read failure surfaces as
 * ExceptionInInitializerError, and later uses of the class fail too.
 */
package com.renreto.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server side's settings, read once from config.properties on the class path.
 */
public class PropertyUtil {

	private static final Properties properties = new Properties();

	static {
		try (InputStream in = PropertyUtil.class.getResourceAsStream("/config.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public static int getPropertyInt(String key) {
		// Trims then parses, so a missing key or non-numeric value throws.
		return Integer.parseInt(getProperty(key).trim());
	}
}
