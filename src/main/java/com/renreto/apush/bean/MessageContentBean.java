/*
 * Serializable holder of the five content strings parsed from a push message's nested content
 * object.
 */
package com.renreto.apush.bean;

import java.io.Serializable;

public class MessageContentBean implements Serializable{
	public String type;
	public String desc;
	public String icon;
	public String href;
	public String title;
}
