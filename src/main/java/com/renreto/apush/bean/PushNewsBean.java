/*
 * Serializable record of one push message, filled either from server JSON by PushNewMessageJson or
 * from rows that PushNewsMessageImpl reads back.
 */
package com.renreto.apush.bean;

import java.io.Serializable;

public class PushNewsBean implements Serializable{

	public String key1;
	public String key2;
	public String md5 = "";
	
	//当前推送的通知类型
	public String newsType;
	public String msg ;
	public String aid;
	public MessageContentBean content;
	
	public String taskid;
	
	public String cleanDateTime;
}
