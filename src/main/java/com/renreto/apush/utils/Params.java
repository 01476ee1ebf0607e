package com.renreto.apush.utils;

/**
 * Names of the push service's settings in SharedPreferences.
 */
public class Params {
	/** The app's own preferences file, where MainActivity also sets "ifToNewTask". */
	public static final String DEFAULT_PRE_NAME = "qxapp";
	public static final String IFSHOW_NOTY = "ifshow_noty";
	public static final String SENT_PKGS = "sent_pkgs";
	public static final String RECEIVE_PKGS = "receive_pkgs";
}
