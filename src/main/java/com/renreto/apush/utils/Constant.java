/*
 * Holds shared string keys, command type names, timing values and storage paths for the push code.
 */
package com.renreto.apush.utils;

import android.os.Environment;

public class Constant {

	//推送命令类型
	public static final String PUSH_CMDTYPE_STARTPUSH = "STARTPUSH";
	public static final String PUSH_CMDTYPE_TICK = "TICK";
	public static final String PUSH_CMDTYPE_TOAST = "TOAST";
	public static final String PUSH_CMDTYPE_RESET = "RESET";
	
	public static final String PUSH_CONTENT = "push_content";
	public static final String PUSH_MESSAGEBEAN = "push_messageBean";
	public static final String PUSH_MESSAGETASKID = "push_message_taskid";
	public static final String BEFORE_PUSH_CLICKEVENT = "before_push_clickevent";
	public static final String BEFORE_PUSH_DELETEEVENT = "before_push_deleteevent";

	public static final String MESSAGECONTENT_URL = "messageContent_url";
	//清理消息
	public static final String CLEANMESSAGE_ID = "cleanMessage_ID";
	public static final String CLEANMESSAGE_MD5 = "cleanMessage_MD5";



	public static final int WELCOME_TIME = 2000;
	public static final int TIMEOUT = 20000;
	/**
	 * Computed once, when the class is first loaded, from the external storage directory.
	 */
	public static final String APUSH_PATH = Environment.getExternalStorageDirectory() + "/Apush/";
	/**
	 * Not final: ImageManager prefixes it to every cache file path, so it must be set before
	 * images are loaded.
	 */
	public static String F_CACHE = "";

}
