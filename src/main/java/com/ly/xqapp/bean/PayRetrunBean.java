/*
 * Serializable payment reply: message type and info, status, end time, account names, and payment
 * mode and type.
 */
package com.ly.xqapp.bean;

import java.io.Serializable;

public class PayRetrunBean implements Serializable{

	public  String msgType;//信息类型
	public  String msgInfo;
	public  String status;
	public  String endtime;
	public  String endtimestr;
	public  String loginname;
	public  String nickname;
	public  String paymentmode;
	public  String paymenttype;

}
