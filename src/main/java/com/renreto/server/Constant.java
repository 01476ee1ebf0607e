package com.renreto.server;

/**
 * Constant values in the server
 */
public class Constant {

	public final static int CLIENT_MESSAGE_MAX_LENGTH = 29;// 发送端最大包长
	public final static int CLIENT_MESSAGE_MIN_LENGTH = 21; // 发送端最小包长
	
	public final static int PUSH_MSG_HEADER_LEN = 21; // 通知数据头部长度 
	
	public final static int SERVER_MESSAGE_MIN_LENGTH = 5; // 接收端最小包长
	
	/**
	 * This field is not final, so any code can reassign it at runtime.
	 */
	public static int VERSION_NUM = 1;					//版本号
}
