/*
 * Serializable reply holding a unique id, message type and info, and a UserBean.
 */
package com.ly.xqapp.bean;

import java.io.Serializable;

public class InitUniqueIdBean implements Serializable{

	public String uniqueId;
	public String msgType;
	public String msgInfo;
	public UserBean user;
}
