/*
 * Serializable user profile: bound login email, nickname, gender, birthday, height and weight, all
 * kept as strings.
 */
package com.ly.xqapp.bean;

import java.io.Serializable;

public class UserBean implements Serializable{

	public String boundloginemail;
	public String nickname;// 昵称
	public String gender;// 性别
	public String birthday;// 生日
	public String height;// 身高
	public String weight;// 体重

}
